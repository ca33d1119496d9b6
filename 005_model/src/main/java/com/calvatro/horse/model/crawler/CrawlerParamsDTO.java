package com.calvatro.horse.model.crawler;

import java.io.Serializable;

/**
 * Result row of CrawlerMapper.queryCrawlerExecParams; nothing calls that method, so it has no fields yet.
 */
public class CrawlerParamsDTO implements Serializable {
    private static final long serialVersionUID = 1L;
}
