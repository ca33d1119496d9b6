package com.calvatro.horse.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The web service: the controllers, services and consumers of com.calvatro.horse.web, with
 * 004_data's MyBatis mappers and services over MySQL (its DataConfig). Settings come from
 * /data/config/web.properties (application.properties imports it).
 */
@SpringBootApplication(scanBasePackages = {"com.calvatro.horse.web", "com.calvatro.horse.data"})
public class WebApplication {

    public static void main(String[] args) {
        SpringApplication.run(WebApplication.class, args);
    }
}
