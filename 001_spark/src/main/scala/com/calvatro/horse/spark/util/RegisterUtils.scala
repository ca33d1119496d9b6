package com.calvatro.horse.spark.util

object RegisterUtils extends  Serializable {
   // counts the non-null entries of a comma-separated list
   def getNumCount(x:String)=  {
       // Null or empty input counts as 0. concat_ws yields an empty string when every score is
       // null.
       if(x!=null && x!="") {
         var array = x.split(",")
         var num = 0
         array.foreach(j=> {
           if(j!=null) {
              num = num+1
           }
         })
         if(num ==0) 0 else num
       }else 0
   }

  // average of a comma-separated list of numbers
  def getAvg(x:String)=  {
    if(x!=null && x!="") {
      var array = x.split(",")
      var count = 0.0
      var num = 0
      array.foreach(j=> {
        if(j!=null) {
          count = count+j.toDouble
        }
        num = num+1
      })
      if(num ==0) 0 else count/num
    }else 0
  }
}
