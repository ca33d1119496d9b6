/*
 * Exposes one HTTP endpoint under /crm. It forwards a start date and an end date to the core
 * service's CRM analysis update, using a base URL looked up for the requested environment, and
 * returns "0" or "1" as plain text.
 */
package com.calvatro.horse.web.controller;

import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.data.service.EnvConfigService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/crm")
public class CrmReportController {

	private static Logger log = Logger.getLogger(CrmReportController.class);

	@Autowired
	EnvConfigService envConfigService;
	
	@RequestMapping("/crmWorkflowSuccess.do")
	@ResponseBody
	public String crmWorkflowSuccess(@RequestParam(required = true) String startDt,
			@RequestParam(required = true) String endDt, @RequestParam(required = true) String env) {
		// "1" is the failure answer. It changes to "0" only after the URL is found and the post
		// returns without throwing.
		String result = "1";
		try {
			String horseCoreUrl = envConfigService.get("horse_core_url", env);
			// When no horse_core_url is configured for env, no request is sent and "1" is
			// returned.
			if (horseCoreUrl != null) {
				log.info(horseCoreUrl + "/horse-core/CRMNode/updateCrmAnalysisMongoData.do?startDt="+startDt+"&endDt="+endDt);
				HttpClientUtil.getInstance()
				.post(horseCoreUrl + "/horse-core/CRMNode/updateCrmAnalysisMongoData.do", "startDt="+startDt+"&endDt="+endDt);
				result = "0";
			}
		} catch (Throwable e) {
			log.error("send workflow success error " + e.getMessage(), e);
		}
		return result;
	}

}
