/*
 * Declares two plain data records for inventory reporting: one row per stock batch of a merchant
 * product in a warehouse, and one row per merchant product holding daily in, out, frozen, sale,
 * return and delivered figures beside full stock totals. Neither type has methods; as case classes
 * they get field-wise equality, copy and pattern matching from Scala. Quantities and money use
 * java.math.BigDecimal rather than Scala's BigDecimal, so fields can hold null and arithmetic goes
 * through methods such as add instead of operators. A batch row refers to its stock row through
 * target_inventory_id.
 */
package com.calvatro.horse.spark.model

import java.math.BigDecimal
// 商品 批次库存
case class InventoryBatchStock(
                        batch_id: Long, // '批次库存id'
                        company_id: Long, // '法人id'
                        batch_code: String, // '批次号'
                        merchant_id: Long, // '公司id'
                        warehouse_id: Long, // 'I仓库id'
                        merchant_product_id: Long, // '商家商品id'
                        target_inventory_id: Long, // '库存表id'
                        batch_create_date: String, // 批次入库时间
                        stock_num: BigDecimal, // 库存（根据批次计算，下同）
                        stock_amount_with_tax: BigDecimal, // 库存金额（含税）
                        stock_amount_without_tax: BigDecimal, // 不含税库存金额
                        interval_days: Int, // 最后一次售时间到当前时间的天数
                        stock_age: BigDecimal // 库存日龄

                      )

/**
 * Most figures come as a triple of quantity, amount with tax and amount without tax; change_
 * fields hold one day's increments while stock_ fields hold full day-end totals. stock_age here is
 * java.lang.Integer, so it may be null and differs in type from the BigDecimal stock_age of a
 * batch row, which means moving a value between them needs an explicit conversion.
 */
case class MerchantProductStock(
                         merchant_id: Long, // '公司id'
                         merchant_product_id: Long, // '商家商品id'
                         company_id: Long, // '法人id'
                         first_category_id: Long, //一级id
                         first_category_name: String, //一级名称
                         brand_id: Long, //品牌id
                         brand_name: String, //品牌名称
                         parent_id: Long, // '父商品id'


                         change_in_stock_num: BigDecimal, // /当天入库数量(增量)
                         change_in_stock_amount_in_tax: BigDecimal, // 当天含税入库金额(增量)
                         change_in_stock_amount_no_tax: BigDecimal, // 当天不含税入库金额(增量)
                         change_out_stock_num: BigDecimal,//当天出库数量
                         change_out_stock_amount_in_tax: BigDecimal, //当天含税出库金额
                         change_out_stock_amount_no_tax: BigDecimal, //当天不含税出库金额
                         stock_num: BigDecimal, // 当日库存数量（全量)
                         stock_amount_in_tax: BigDecimal, // 当日库存含税金额（全量）
                         stock_amount_no_tax: BigDecimal, // 当日库存不含税金额（全量）
                         freeze_stock_num: BigDecimal, // 当日冻结库存数
                         freeze_stock_amount_in_tax: BigDecimal, // 当日含税冻结库存额
                         freeze_stock_amount_no_tax: BigDecimal, // 当日不含税冻结库存额
                         stock_age: Integer, // 库存日龄=SUM（日批次库存量*（T-入库日期)）/T日库存量|
                         latest_sale_date: String, // 最近销售日期
                         sale_mp_num: BigDecimal, // 当天销售数量
                         sale_amount_in_tax: BigDecimal, // 当天含税销售金额
                         sale_amount_no_tax: BigDecimal, // 当天不含税销售金额
                         return_num: BigDecimal, // 当天退货数量
                         return_amount_in_tax: BigDecimal, // 当天含税退货金额
                         return_amount_no_tax: BigDecimal, // 当天不含退货金额
                         actual_delivery_num: BigDecimal, // 当天实际销售数量
                         actual_delivery_amount_in_tax: BigDecimal, // 当天实际含税销售金额
                         actual_delivery_amount_no_tax: BigDecimal // 当天实际不含税销售金额

                       )
