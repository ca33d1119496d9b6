/*
 * Holds Spark SQL query text as string constants. Each query is run against temporary views
 * registered under the names it uses, such as jobMessage, product, soItem, selfProduct,
 * otherMessage and crawlerStoreMp. selfProductSql builds company product rows with sales, rating,
 * price and category figures. resultSql pairs each selfProduct row with the otherMessage row that
 * has the highest total_avg, using row_number per id; among tied rows the pick is not fixed. It
 * left-joins that pick back, so unmatched products remain with null o_ columns. resultSql calls
 * getSimilarity, getSimilarityMaxbysplit, getAvg and getNumCount by name, so functions under those
 * names must be registered first.
 */
package com.calvatro.horse.spark.util

object ProductSql {

  /**
   * product is grouped on code, ref_id and merchant_id so duplicate rows cannot multiply the join.
   * The inner joins drop companies without products and products with no product_info row. The
   * left joins keep the product and leave missing figures null. avg_count is the mean of
   * per-update_time sums of product_item_num: sums 4 and 6 give avg_count 5 and total_count 10.
   * so_item is also grouped by brand_name, so a product sold under two brands yields two rows.
   * avg_ping and total_ping follow the same pattern, using counts of non-null rate_flag per
   * update_time.
   */
  val selfProductSql=
    """
      |select
      |    jobMessage.jobid as jobid,
      |    jobMessage.company_id as company_id,
      |    product_info.id as id,
      |    product_info.chinese_name as chinese_name,
      |    product_info.place_origin_name as place_origin_name,
      |    product.code as code,
      |    so_item.brand_name as brand_name,
      |    so_item.avg_count as avg_count,
      |    so_item.total_count as total_count,
      |    snsMerchantProduct.avg_ping as avg_ping,
      |    snsMerchantProduct.total_ping as total_ping,
      |    merchantProductPrice.market_price as market_price,
      |    category.name as category_name,
      |    category_code as category_code,
      |    first_category_id as first_category_id,
      |    category.full_name_path as category_name_list
      |from
      |    jobMessage
      |inner join
      |    (select code,ref_id,merchant_id from product group by code,ref_id,merchant_id ) product
      |on jobMessage.company_id = product.merchant_id
      |inner join
      |    (select place_origin_name,chinese_name,id,category_id from product_info) product_info
      |on product_info.id = product.ref_id
      |left join
      |    (select mp_id,brand_name,avg(a.num) as avg_count,sum(a.num) as total_count from (select mp_id,sum(product_item_num) as num,update_time,brand_name from soItem group by mp_id,update_time,brand_name)a group by  mp_id,brand_name)so_item
      |on product_info.id = so_item.mp_id
      |left join
      |    (select mp_id,avg(a.num) as avg_ping,sum(a.num) as total_ping from (select mp_id,update_time,count(rate_flag) as num from snsMerchantProduct group by mp_id,update_time)a group by mp_id) snsMerchantProduct
      |on product_info.id = snsMerchantProduct.mp_id
      |left join
      |    merchantProductPrice
      |on product_info.id = merchantProductPrice.merchant_product_id
      |left join
      |    category
      |on product_info.category_id = category.category_code
    """.stripMargin

  /**
   * Joins every selfProduct row to every otherMessage row (on 1 = 1). A pair is kept when the
   * Chinese names are equal, or when name similarity is at least 0.3 and every other field is null
   * on a side or scores above 0.5. Field scores are null when either side is null, and concat_ws
   * drops nulls, so getAvg and getNumCount see only present scores. Example: scores 0.6, null,
   * 0.8, 0.7, null give "0.6,0.8,0.7", total_avg 0.7 and num_Count 3. The later filter rejects
   * this pair, because it needs num_Count above 3 unless the name score is exactly 1.
   */
  val resultSql=
    """
      |select
      |    self.jobid as jobid,
      |    self.company_id as company_id,
      |	self.id as id,
      |	self.chinese_name as chinese_name,
      |	self.place_origin_name as place_origin_name,
      |	self.code as code,
      |	self.brand_name as brand_name,
      |	self.avg_count as avg_count,
      |	self.total_count as total_count,
      |	self.avg_ping as avg_ping,
      |	self.total_ping as total_ping,
      |	self.market_price as market_price,
      |	self.category_name as category_name,
      |	self.category_name_list as category_name_list,
      |	b.o_chinese_name as o_chinese_name,
      |	b.o_place_origin_name as o_place_origin_name,
      |	b.o_code as o_code,
      |	b.o_brand_name as o_brand_name,
      |	b.o_avg_count as o_avg_count,
      |	b.o_total_count as o_total_count,
      |	b.o_avg_ping as o_avg_ping,
      |	b.o_total_ping as o_total_ping,
      |	b.o_market_price as  o_market_price,
      |	b.o_category_name as  o_category_name,
      |	b.o_category_name_list as o_category_name_list,
      |	b.o_source as o_source,
      |	b.chinese_name_similarity as chinese_name_similarity,
      |	b.brand_name_similarity as brand_name_similarity,
      |	b.category_name_similarity as category_name_similarity,
      |	b.category_name_list_similarity as category_name_list_similarity,
      |    b.place_origin_name_similarity as place_origin_name_similarity,
      |    b.total_avg as total_avg
      |from
      |selfProduct self
      |left join(
      |    select
      |	    id,
      |        s_category_name_list,
      |	    o_chinese_name,
      |        o_place_origin_name,
      |	    o_code,
      |        o_total_count,
      |	    o_brand_name,
      |	    o_avg_count,
      |	    o_avg_ping,
      |	    o_total_ping,
      |	    o_market_price,
      |	    o_category_name,
      |	    o_category_name_list,
      |	    o_source,
      |	    chinese_name_similarity,
      |	    brand_name_similarity,
      |	    category_name_similarity,
      |	    place_origin_name_similarity,
      |	    category_name_list_similarity,
      |	    total_avg,
      |	    num_Count
      |	from
      |    (select
      |	    id,
      |        s_category_name_list,
      |	    o_chinese_name,
      |        o_place_origin_name,
      |	    o_code,
      |        o_total_count,
      |	    o_brand_name,
      |	    o_avg_count,
      |	    o_avg_ping,
      |	    o_total_ping,
      |	    o_market_price,
      |	    o_category_name,
      |	    o_category_name_list,
      |	    o_source,
      |	    chinese_name_similarity,
      |	    brand_name_similarity,
      |	    category_name_similarity,
      |	    place_origin_name_similarity,
      |	    category_name_list_similarity,
      |	    total_avg,
      |	    num_Count,
      |	    row_number() over(partition by id order by total_avg desc) rn
      |	from
      |    (select
      |	    id,
      |        s_category_name_list,
      |		o_chinese_name,
      |        o_place_origin_name,
      |		o_code,
      |        o_total_count,
      |		o_brand_name,
      |		o_avg_count,
      |		o_avg_ping,
      |		o_total_ping,
      |		o_market_price,
      |		o_category_name,
      |		o_category_name_list,
      |		o_source,
      |		chinese_name_similarity,
      |		brand_name_similarity,
      |		category_name_similarity,
      |		place_origin_name_similarity,
      |		category_name_list_similarity,
      |		case when chinese_name_similarity = 1 then 1 else getAvg(concat_ws(',',chinese_name_similarity,brand_name_similarity,category_name_similarity,category_name_list_similarity,place_origin_name_similarity)) end as total_avg,
      |        getNumCount(concat_ws(',',chinese_name_similarity,brand_name_similarity,category_name_similarity,category_name_list_similarity,place_origin_name_similarity)) num_Count
      |	from
      |    (select
      |         self.id as id,
      |        	self.category_name_list as s_category_name_list,
      |        	other.chinese_name as o_chinese_name,
      |        	other.place_origin_name as o_place_origin_name,
      |        	other.code as o_code,
      |        	other.brand_name as o_brand_name,
      |        	other.avg_count as o_avg_count,
      |        	other.total_count as o_total_count,
      |        	other.avg_ping as o_avg_ping,
      |        	other.total_ping as o_total_ping,
      |        	other.market_price as o_market_price,
      |        	other.category_name as o_category_name,
      |        	other.category_name_list as o_category_name_list,
      |        	other.source as o_source,
      |        	getSimilarity(self.chinese_name,other.chinese_name) as chinese_name_similarity,
      |        	case when (self.brand_name is null or other.brand_name is null) then null else getSimilarity(self.brand_name,other.brand_name)  end as brand_name_similarity,
      |        	case when (self.category_name is null or other.category_name is null) then null else getSimilarity(self.category_name,other.category_name) end as category_name_similarity,
      |			     case when (self.place_origin_name is null or other.place_origin_name is null) then null else getSimilarity(self.place_origin_name,other.place_origin_name)  end as place_origin_name_similarity,
      |			     getSimilarityMaxbysplit(self.category_name_list,'>',other.category_name_list,'>') as category_name_list_similarity
      |        from
      |            selfProduct self
      |        left join
      |            otherMessage other
      |        on 1 = 1
      |        where (self.chinese_name = other.chinese_name) or (getSimilarity(self.chinese_name,other.chinese_name) >= 0.3
      |        and (case when (self.brand_name is null or other.brand_name is null) then true else  getSimilarity(self.brand_name,other.brand_name) > 0.5 end)
      |        and (case when (self.category_name is null or other.category_name is null) then true else getSimilarity(self.category_name,other.category_name) > 0.5 end)
      |		      and (case when (self.place_origin_name is null or other.place_origin_name is null) then true else getSimilarity(self.place_origin_name,other.place_origin_name) > 0.5 end)
      |		      and (case when (self.category_name_list is null or other.category_name_list is null) then true else getSimilarityMaxbysplit(self.category_name_list,'>',other.category_name_list,'>') > 0.5 end))) a) a
      |	where (case when chinese_name_similarity =1 then true else (total_avg > 0.5 and  num_Count > 3) end )) a
      |	where rn = 1
      |) b
      |on self.id = b.id
    """.stripMargin

  /**
   * Reads crawlerStoreMp and maps targetPlatform codes '1' to '4' to fixed source labels, with a
   * fallback label for any other value. productid is the eighth '_'-separated field of rowkey,
   * because split is zero-based in Spark SQL. source_channel is a constant label. insert_time and
   * update_time both come from now(), which Spark fixes to one timestamp per query, so the two
   * columns always match within a run.
   */
  val otherMessageSql=
    """
    |select
    |    a.rowkey as rowkey,
    |    env,
    |    companyId,
    |    jobId as jobid,
    |    merchantName,
    |    targetPlatform,
    |    case targetPlatform when '1' then '京东' when  '2' then '天猫' when  '3' then '饿了么' when  '4' then '美团' else '其它' end as source,
    |    split(a.rowkey,'_')[7] as productid,
    |    productName as product_name,
    |    image_url as pictureUrl,
    |    originPrice as market_price,
    |    currentPrice as sell_price,
    |    categoryName as category,
    |    brand,
    |    sale_account as total_count,
    |    score as score,
    |    ping_count as ping_count,
    |   '爬虫数据' as source_channel,
    |   now() as insert_time,
    |   now() as update_time,
    |   batchId
    |from
    |crawlerStoreMp a
  """.stripMargin


  /**
   * Uses the same projection as otherMessageSql, except that rowkey and targetPlatform are not
   * output. targetPlatform still drives the source label and rowkey still yields productid, so
   * both queries give equal values for every column they share when run on the same data.
   */
  val productDetailSql=
    """
    |select
    |    env,
    |    companyId,
    |    jobId as jobid,
    |    merchantName,
    |    case targetPlatform when '1' then '京东' when  '2' then '天猫' when  '3' then '饿了么' when  '4' then '美团' else '其它' end as source,
    |    split(a.rowkey,'_')[7] as productid,
    |    productName as product_name,
    |    image_url as pictureUrl,
    |    originPrice as market_price,
    |    currentPrice as sell_price,
    |    categoryName as category,
    |    brand,
    |    sale_account as total_count,
    |    score as score,
    |    ping_count as ping_count,
    |   '爬虫数据' as source_channel,
    |   now() as insert_time,
    |   now() as update_time,
    |   batchId
    |from
    |crawlerStoreMp a
  """.stripMargin
}
