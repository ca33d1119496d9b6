/*
 * Record types for merchant products, products, categories and brands, plus a mutable
 * merchant-product record that is filled in field by field after construction.
 */
package com.calvatro.horse.spark.model

import scala.beans.BeanProperty

case class MerchantProduct(id:Long, product_id:Long, code:String, name:String)
case class Product(id:Long, category_id:Long, brand_id:Long, title:String)
case class Category(id:Long, parent_id:Long, name:String, code:String, full_id_path:String, full_name_path:String, company_id:Long)
case class Brand(id:Long, name:String)

/**
 * Equality, hashing and copy use only id, product_id and code, and ignore the settable fields
 * below.
 */
case class BIMerchantProduct(id:Long, product_id:Long, code:String){
  @BeanProperty var create_time:String = _
  /**
   * Unset strings stay null, while unset numbers read 0.
   */
  @BeanProperty var price:Double = 0
  @BeanProperty var ean_no:String  = _
  @BeanProperty var product_code:String  = _
  @BeanProperty var name:String  = _
  @BeanProperty var category_id:Long = 0L
  @BeanProperty var full_id_path:String = _
  @BeanProperty var full_name_path:String  = _
  @BeanProperty var category_name:String  = _
  @BeanProperty var brand_id:Long = 0L
  @BeanProperty var brand_name:String  = _
}
