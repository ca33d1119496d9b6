/*
 * Day types are enumerated as workday, weekend and seven holidays named by Chinese labels;
 * matchHoliday turns a label into its declaration position.
 */
package com.calvatro.horse.spark.model

object FestivalEnum extends Enumeration {

    val work = Value("工作日")
    val weekend = Value("周末")

    // 以下是节假日
    val yd =Value("元旦")
    val cj = Value("春节")
    val qmj =Value("清明节")
    val ldj = Value("劳动节")
    val dwj = Value("端午节")
    val zqj = Value("中秋节")
    val gqj = Value("国庆节")

    /**
     * Matches the exact label, guarding withName, which throws on unknown names.
     */
    def checkExists(festival:String): Boolean = this.values.exists(_.toString==festival)

    // 返回节日在枚举中的序号，不存在时返回 0
    def matchHoliday(holiday:String): Int ={
        var tag =0
        if(checkExists(holiday)){
            val holidayValue =FestivalEnum.withName(holiday)
            // 春节 gives 3 after skipping work, weekend and 元旦; 工作日 and unknown labels both give 0.
            for (item <- FestivalEnum.values ){
                if (holidayValue == item ){
                    return tag
                }else  {
                    tag=tag+1
                }
            }
        }
        tag
    }
}
