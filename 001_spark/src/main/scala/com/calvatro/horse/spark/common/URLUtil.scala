/*
 * Classifies a visit's traffic source from the referrer url and the current page url, returning
 * flowSource, flowType and flowSourceName in that order. A blank referrer counts as direct (1, 1,
 * "direct"), as does one whose host equals the current page's host or one that yields no name.
 * Known search engines set type 2 with their own source code. Other referrers stay at 99 and
 * report their host.
 */
package com.calvatro.horse.spark.common

import java.util.regex.Pattern

import org.apache.commons.lang3.StringUtils

object URLUtil {

  def calcURLSource(url: String, cur_url: String): Array[ String] = {

    //流量来源和流量类型全部定义为其他
    var flowSource: String = "99"
    var flowType: String = "99"
    var flowSourceName: String = ""
    if (StringUtils.isBlank(url)) {
      flowSource = "1"
      flowType = "1"
      flowSourceName = "direct"
    } else {
      // baidu
      if (url.contains("baidu.com")){
        // The engine checks do not stop early, so a url naming several engines keeps the codes of
        // the last one that matches.
        flowSource = "2"
        flowType = "2"
        flowSourceName = "www.baidu.com"
      }

      // bing
      if (url.contains("bing.com")) {
        flowSource = "6"
        flowType = "2"
        flowSourceName = "cn.bing.com"
      }

      // sogou
      if (url.contains("sogou.com")) {
        flowSource = "7"
        flowType = "2"
        flowSourceName = "www.sogou.com"
      }

      // google
      if (url.contains("google.com")) {
        flowSource = "8"
        flowType = "2"
        flowSourceName = "www.google.com"
      }

      if(StringUtils.isNotBlank(url)){
        val p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+")
        val matcher = p.matcher(url)
        val cur_page_matcher = p.matcher(StringUtils.defaultString(cur_url))


        // The referrer host replaces any search engine name set above, so a
        // baidu.com referrer reports its own host.
        if (matcher.find) {
          flowSourceName = matcher.group
          if (cur_page_matcher.find) {
            val curPageFlowSourceName = cur_page_matcher.group

            //2个地址相同，属于直接访问
            if (flowSourceName != null
              && curPageFlowSourceName != null
              && flowSourceName.equals(curPageFlowSourceName)
            ){

              flowSource = "1"
              flowType = "1"
              flowSourceName = "direct"
            }

          }
        }


      }
      // Also reached when a non-blank referrer has no dotted host and no engine matched.
      if ( StringUtils.isBlank(flowSourceName) ) {
        flowSource = "1"
        //直接输入
        flowType = "1"
        //直接流量
        flowSourceName = "direct"
      }

    }

    return Array[String](flowSource, flowType, flowSourceName)

  }

}
