/*
 * Maps weather information to the small integer positions defined by the Weather enum, from either
 * free weather text or a two-digit weather code. Each lookup tests its cases in a fixed order, so
 * the first match wins, and it falls back to OTHER (5) when nothing matches.
 */
package com.calvatro.horse.spark.salesprediction.common;

public class WeatherUtil
{

    public static enum Weather {
        SUN(0), CLOUD(1), OVERCAST(2), RAIN(3), SNOW(4), OTHER(5);

        private int position;

        Weather(int pos) {
            this.position = pos;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Enum constants are single shared instances, so a change made here is seen by every
         * caller of getPosition.
         */
        public void setPosition(int position) {
            this.position = position;
        }
    }

    public static int getWeatherPositionByWeatherString(String weather)
    {
        // Checks run in order, so text containing several terms takes the first one found: "晴转雨"
        // contains both 晴 and 雨 and returns SUN (0).
        if(weather.contains("晴"))
            return Weather.SUN.getPosition();
        if(weather.contains("多云"))
            return Weather.CLOUD.getPosition();
        if(weather.contains("阴"))
            return Weather.OVERCAST.getPosition();
        if(weather.contains("雨"))
            return Weather.RAIN.getPosition();
        if(weather.contains("雪"))
            return Weather.SNOW.getPosition();

        return Weather.OTHER.getPosition();
    }


    /**
     * 按两位天气代码返回对应的位置
     * @param weatherCode 两位天气代码
     * @return 具体见 Weather 枚举
     */
    public static int getWeatherPositionByWeatherCode(String weatherCode)
    {
        if(weatherCode.equals("00"))
            return Weather.SUN.getPosition();
        if(weatherCode.equals("01"))
            return Weather.CLOUD.getPosition();
        if(weatherCode.equals("02"))
            return Weather.OVERCAST.getPosition();
        // compareTo compares strings character by character, which for two-digit codes follows
        // numeric order: "07" lies between "04" and "12" and gives RAIN (3), while codes such as
        // "03", "18" or "20" fall through to OTHER.
        if((weatherCode.compareTo("04") >= 0 && weatherCode.compareTo("12") <= 0)
                || (weatherCode.compareTo("21") >= 0 && weatherCode.compareTo("25") <= 0)
                || weatherCode.equals("19"))
            return Weather.RAIN.getPosition();
        if((weatherCode.compareTo("13") >= 0 && weatherCode.compareTo("17") <= 0)
                || (weatherCode.compareTo("26") >= 0 && weatherCode.compareTo("28") <= 0))
            return Weather.SNOW.getPosition();

        return Weather.OTHER.getPosition();
    }
}
