/*
 * Static check run on a search request before it is executed. It rejects only a null request,
 * logging an error, and accepts any other request without looking at its contents.
 */
package com.calvatro.horse.api.search;

import com.calvatro.horse.api.common.SearchException;
import com.calvatro.horse.api.model.request.BaseSearchRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchRequestValidator {
    static Logger logger = LoggerFactory.getLogger(SearchRequestValidator.class);

    private static final int MAX_KEYWORD_LENGTH = 50;

    /**
     * 验证请求有效性
     * @param searchRequest
     * @return
     * @throws SearchException
     */
    public static boolean validate(BaseSearchRequest searchRequest) throws SearchException {
        // Any exception raised inside the check is logged and reported as false instead of being
        // thrown.
        try{
            if( searchRequest == null){
                logger.error("searchRequest is null");
                return false;
            }

            // A non-null request always passes, whatever its fields hold.
            return true;
        }catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
}
