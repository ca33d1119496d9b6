/*
 * Exposes JSON endpoints under /hue. Workflow create, edit and delete calls and Hive database,
 * table and column lookups go to HueService, and source create, update and query calls go to
 * DataSourceUnified. Each handler turns the collaborator's reply (a status string, an int code, a
 * list or an object) into a JsonResult through rtnSuccess or rtnError. Success gets code "0" and
 * any failure gets "-1". An exception thrown anywhere in a handler is caught and its toString text
 * becomes the error message. The handlers share no state beyond the two injected collaborators.
 */
package com.calvatro.horse.web.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.web.JsonResult;
import com.calvatro.horse.model.clusterinner.Source;
import com.calvatro.horse.model.clusterinner.SourceInputDTO;
import com.calvatro.horse.model.hue.HiveTableMeta;
import com.calvatro.horse.model.hue.HueInputDTO;
import com.calvatro.horse.web.clusterInner.DataSourceUnified;
import com.calvatro.horse.web.service.HueService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/hue")
public class HueController {
    @Autowired
    HueService hueService;

    @Autowired
    DataSourceUnified dataSourceUnified;

    @PostMapping("/createWorkflow.do")
    @ResponseBody
    public JsonResult createWorkflow(@RequestBody(required = true) HueInputDTO inputDTO) {

        JsonResult result = null;
        try {
            // The service replies with sentinel strings: "success" means created, "-2" means the
            // workflow already exists, "1" means bad input, and any other string is echoed back as
            // the error text. A null reply throws on equals and ends up in the catch.
            String status = hueService.createWorkflow(inputDTO);
            if (status.equals("success")) {
                result = rtnSuccess("0", status);
            } else if (status.equals("-2")) {
                result = rtnError("-1", "workflow已存在");
            } else if (status.equals("1")) {
                result = rtnError("-1", "入参错误");
            } else {
                result = rtnError("-1", status);
            }
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    @PostMapping("/editWorkflow.do")
    @ResponseBody
    public JsonResult editWorkflow(@RequestBody HueInputDTO inputDTO) {
        JsonResult result = null;
        try {
            String status = hueService.editWorkflow(inputDTO);
            if (status.equals("-1")) {
                result = rtnError("-1", "权限不足,这不是您的工作流!");
            } else if (status.equals("1")) {
                result = rtnError("-1", "参数错误,修改失败");
            } else if (status.equals("-2")) {
                result = rtnError("-1", "workflowCode已存在");
            } else if (0 == JSON.parseObject(status).getInteger("status")) {
                result = rtnSuccess("0", status);
            } else {
                result = rtnError("-1", status);
            }
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    @GetMapping("/getDBList.do")
    @ResponseBody
    public JsonResult getDBList() {
        JsonResult result = null;
        try {
            List<String> dbList = hueService.getDBList();
            result = rtnSuccess("0", dbList);
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    @PostMapping("/getDBTableList.do")
    @ResponseBody
    public JsonResult getDBTableList(@RequestBody(required = true) HueInputDTO inputDTO) {
        JsonResult result = null;
        try {
            List<String> dbTableList = hueService.getDBTableList(inputDTO);
            result = rtnSuccess("0", dbTableList);
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    @PostMapping("/getDBTableColumns.do")
    @ResponseBody
    public JsonResult getDBTableColumns(@RequestBody(required = true) HueInputDTO inputDTO) {
        JsonResult result = null;
        try {
            List<HiveTableMeta> dbTableColumns = hueService.getDBTableColumns(inputDTO);
            // The service marks failure with a first element whose name is "1", and that element's
            // toString becomes the message. An empty list makes get(0) throw an
            // IndexOutOfBoundsException, which is also turned into an error result.
            if (!dbTableColumns.get(0).getName().equals("1")) {
                result = rtnSuccess("0", dbTableColumns);
            } else {
                result = rtnError("-1", dbTableColumns.get(0).toString());
            }
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    @PostMapping("/deleteWorkflow.do")
    @ResponseBody
    public JsonResult deleteWorkflow(@RequestBody(required = true) HueInputDTO inputDTO) {
        JsonResult result = null;
        try {
            String status = hueService.deleteWorkflow(inputDTO);
            // Only the exact literal "{}" counts as a successful delete. "-2" means not found, "1"
            // means bad parameters and "-1" means the caller does not own the workflow.
            if (status.equals("{}")) {
                result = rtnSuccess("0", "删除成功");
            } else if (status.equals("-2")) {
                result = rtnError("-1", "workflow不存在");
            } else if (status.equals("1")) {
                result = rtnError("-1", "参数错误");
            } else if (status.equals("-1")) {
                result = rtnError("-1", "权限不足,这不是您的工作流!");
            } else {
                result = rtnError("-1", status);
            }
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    //获取失败的JobStatus
    private String errorStatus(String message) {
        // Wraps the message in a JobStatus and serializes it with the shared Gson instance.
        JobStatus status = new JobStatus(message);
        return GsonUtil.getInstance().toJson(status);
    }

    private JsonResult rtnSuccess(String code, Object data) {
        JsonResult jsonResult = new JsonResult();
        jsonResult.setCode(code);
        // The message is always this fixed text, whatever code the caller passes.
        jsonResult.setMessage("请求成功");
        jsonResult.setData(data);
        return jsonResult;
    }

    private JsonResult rtnError(String code, String msg) {
        // Leaves data unset, so error responses carry only a code and a message.
        JsonResult jsonResult = new JsonResult();
        jsonResult.setCode(code);
        jsonResult.setMessage(msg);
        return jsonResult;
    }

    @PostMapping("/createSource.do")
    @ResponseBody
    public JsonResult createSource(@RequestBody(required = true) Source source) {

        JsonResult result = null;
        try {
            // The collaborator signals success with 0. Every other int, positive or negative,
            // becomes the same generic sync-failure message.
            int create = dataSourceUnified.createSource(source);
            if (create == 0) {
                result = rtnSuccess("0", "同步成功");
            } else {
                result = rtnError("-1", "同步失败");
            }
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    @PostMapping("/updateSource.do")
    @ResponseBody
    public JsonResult updateSource(@RequestBody(required = true) Source source) {

        JsonResult result = null;
        try {
            // Same convention as createSource: 0 is success and any other value is a generic
            // failure.
            int update = dataSourceUnified.updateSource(source);
            if (update == 0) {
                result = rtnSuccess("0", "同步成功");
            } else {
                result = rtnError("-1", "同步失败");
            }
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    @PostMapping("/querySource.do")
    @ResponseBody
    public JsonResult querySource(@RequestBody(required = true) SourceInputDTO inputDTO) {

        JsonResult result = null;
        try {
            // The returned Source is placed in data as is, with no check on its content.
            Source source = dataSourceUnified.querySource(inputDTO.getEnv(), inputDTO.getCode());
            result = rtnSuccess("0", source);
        } catch (Exception e) {
            result = rtnError("-1", e.toString());
        }
        return result;
    }

    public static void main(String[] args) {
        // Builds a sample Source and prints its fastjson serialization to stdout. It runs only
        // when the class is launched directly, not through any endpoint.
        Source source = new Source();
        source.setCode("sss");
        source.setEnv("2d9d6_dev");
        String s = JSONObject.toJSONString(source);
        System.out.println(s);

    }


}
