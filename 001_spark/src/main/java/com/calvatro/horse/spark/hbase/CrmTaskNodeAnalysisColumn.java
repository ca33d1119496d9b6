/*
 * Supplies the fixed, ordered list of HBase column names for task node analysis: taskId followed
 * by seventeen other columns.
 */
package com.calvatro.horse.spark.hbase;

import java.util.ArrayList;
import java.util.List;

public class CrmTaskNodeAnalysisColumn {
    /**
     * 获取所有hbase中的列名
     * 即任务节点分析的每一个包含的列
     */
    public static List<String> getAllColumns() {
        // A new list is built on every call, so a caller may add to or reorder the result without
        // affecting any other caller.
        List<String> columnList = new ArrayList<>();
        columnList.add("taskId");

        columnList.add("sms_send_num");

        columnList.add("sms_fail_num");

        columnList.add("sms_send_amount");

        columnList.add("wechat_send_num");

        columnList.add("wechat_send_amount");

        columnList.add("wechat_fail_num");

        columnList.add("order_amount");

        columnList.add("order_num");

        columnList.add("pay_order_num");

        columnList.add("order_mp_num");

        columnList.add("participate_user_num");

        columnList.add("new_user_num");

        columnList.add("old_user_num");

        columnList.add("coupon_send_num");

        columnList.add("coupon_use_num");

        columnList.add("coupon_receive_num");

        columnList.add("level_up_num");

        return columnList;
    }
}
