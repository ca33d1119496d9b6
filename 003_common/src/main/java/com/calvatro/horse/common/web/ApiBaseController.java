/*
 * Base for controllers: every String bound from a request passes through TextUtils.filterXssText
 * via a custom property editor registered on each binder, and a warning is logged when filtering
 * changed the input. The remaining methods build response objects, either an ApiOutputDTO carrying
 * a ReturnCode plus data and an optional message, or a plain JsonResult with a string code.
 */
package com.calvatro.horse.common.web;

import com.calvatro.horse.common.util.TextUtils;

import java.beans.PropertyEditorSupport;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;

public class ApiBaseController {

    private static Logger logger = LoggerFactory.getLogger(ApiBaseController.class);


    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        // Registered for String.class, so it applies to every String parameter or field this
        // controller's binder converts from text.
        binder.registerCustomEditor(String.class, new SafeStringEditor());
    }

    private static class SafeStringEditor extends PropertyEditorSupport {
        @Override
        public void setAsText(String text) throws IllegalArgumentException {
            // Null and empty text are stored unchanged and never reach the filter.
            if (text == null || text.isEmpty()) {
                setValue(text);
            } else {
                String value = TextUtils.filterXssText(text);
                setValue(value);
                // Logs only when the filtered value differs from the raw text; unchanged input
                // produces no warning.
                if (!text.equals(value)) {
                    logger.warn("invalid input {} has been replaced to {}", text, value);
                }
            }
        }
    }

    /**
     *@MethodName:returnSuccess
     *@Description:返回成功状态
     */
    public ApiOutputDTO returnSuccess(Object data){
        ApiOutputDTO outputDTO = new ApiOutputDTO();
        outputDTO.setData(ReturnCode.SUCCESS,data);
        return outputDTO;
    }

    /**
     *@MethodName:returnSuccess
     *@Description:返回成功状态
     */
    public ApiOutputDTO returnSuccess(Object data,String key){
        ApiOutputDTO outputDTO = new ApiOutputDTO();
        // Wraps the data in a one-entry map under the given key, so the payload becomes {key:
        // data}.
        Map map = new HashMap(1);
        map.put(key,data);
        outputDTO.setData(ReturnCode.SUCCESS,map);
        return outputDTO;
    }

    public ApiOutputDTO returnError(Object data,String msg){
        ApiOutputDTO outputDTO = new ApiOutputDTO();
        outputDTO.setData(ReturnCode.FAIL,data);
        outputDTO.setMessage(msg);
        return outputDTO;
    }

    public ApiOutputDTO returnResult(ReturnCode returnCode,Object data,String msg){
        ApiOutputDTO outputDTO = new ApiOutputDTO();
        outputDTO.setData(returnCode,data);
        outputDTO.setMessage(msg);
        return outputDTO;
    }

    public JsonResult generateJsonResult(String returnCode,String msg,Object data){
        JsonResult jsonResult = new JsonResult();
        jsonResult.setCode(returnCode);
        jsonResult.setMessage(msg);
        jsonResult.setData(data);
        return jsonResult;
    }
}
