package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.crawler.CrawlerJobInfoDTO;
import com.calvatro.horse.model.crawler.CrawlerParamsDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CrawlerMapper {

    /**
     * 获取当前爬批次的执行信息
     *
     * @param jobId
     * @return
     * @throws Exception
     */
    CrawlerJobInfoDTO queryCrawlerJobInfoById(@Param("jobId") Long jobId, @Param("companyId") Long companyId) throws Exception;

    /**
     * 查找当前异业的爬虫调用参数
     * @param sourceTo
     * @return
     * @throws Exception
     */
    List<CrawlerParamsDTO> queryCrawlerExecParams(@Param("targetPlatform") Integer sourceTo, @Param("companyId") Long companyId) throws Exception;

    /**
     * 保存验证码
     * @param phone
     * @param msg
     * @param targetPlatform 目标渠道
     * @param targetPlatformName 目标渠道名
     * @param verifyCode 验证码
     * @param receiveTime 用户手机收到时间
     * @throws Exception
     */
    void saveVerifyCode(@Param("phone") Long phone,
                        @Param("msg") String msg,
                        @Param("targetPlatform") Integer targetPlatform,
                        @Param("platformName") String targetPlatformName,
                        @Param("verifyCode") String verifyCode,
                        @Param("receiveTime") String receiveTime,
                        @Param("companyId") Long companyId
                        ) throws Exception;

    /**
     * 查找对应job的最新验证码
     * @param targetPlatform 目标平台
     * @param startTime 获取的验证码时间
     * @return
     */
    String queryLastestVerifyCode(@Param("targetPlatform") Integer targetPlatform, @Param("startTime") String startTime);
}
