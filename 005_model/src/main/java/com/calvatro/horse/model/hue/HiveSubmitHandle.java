/*
 * Mutable holder for the handle of a submitted statement: ids, counts, flags, text fields and two
 * RowInfo positions. Every field uses a wrapper or reference type, so each reads as null until its
 * setter runs. RowInfo is a package-private inner class, so only code in this package can name it,
 * and building one needs an existing HiveSubmitHandle.
 */
package com.calvatro.horse.model.hue;

public class HiveSubmitHandle  {


    private String log_context;
    private Integer statements_count;
    private Integer statement_id;
    /**
     * end and start are separate RowInfo objects, each holding a column and a row.
     */
    private RowInfo end;
    private RowInfo start;
    /**
     * Boolean wrapper, so null (never set) is distinct from false; the same holds for
     * has_result_set.
     */
    private Boolean has_more_statements;
    private String secret;
    private Boolean has_result_set;
    private String session_guid;
    private String statement;
    private String guid;
    private String previous_statement_hash;

    @Override
    public String toString() {
        // Nested start and end print through RowInfo.toString, e.g. "end=RowInfo{column=3,
        // row=1}", or "end=null" when unset; string fields appear quoted and numbers or flags
        // unquoted.
        return "HiveSubmitHandle{" +
                "log_context='" + log_context + '\'' +
                ", statements_count=" + statements_count +
                ", statement_id=" + statement_id +
                ", end=" + end +
                ", start=" + start +
                ", has_more_statements=" + has_more_statements +
                ", secret='" + secret + '\'' +
                ", has_result_set=" + has_result_set +
                ", session_guid='" + session_guid + '\'' +
                ", statement='" + statement + '\'' +
                ", guid='" + guid + '\'' +
                ", previous_statement_hash='" + previous_statement_hash + '\'' +
                '}';
    }

    public String getLog_context() {
        return log_context;
    }

    public void setLog_context(String log_context) {
        this.log_context = log_context;
    }

    public Integer getStatements_count() {
        return statements_count;
    }

    public void setStatements_count(Integer statements_count) {
        this.statements_count = statements_count;
    }

    public Integer getStatement_id() {
        return statement_id;
    }

    public void setStatement_id(Integer statement_id) {
        this.statement_id = statement_id;
    }

    /**
     * Public getter returning a package-private type: callers outside this package can receive the
     * value but cannot declare a variable of type RowInfo.
     */
    public RowInfo getEnd() {
        return end;
    }

    public void setEnd(RowInfo end) {
        this.end = end;
    }

    public RowInfo getStart() {
        return start;
    }

    public void setStart(RowInfo start) {
        this.start = start;
    }

    public Boolean getHas_more_statements() {
        return has_more_statements;
    }

    public void setHas_more_statements(Boolean has_more_statements) {
        this.has_more_statements = has_more_statements;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Boolean getHas_result_set() {
        return has_result_set;
    }

    public void setHas_result_set(Boolean has_result_set) {
        this.has_result_set = has_result_set;
    }

    public String getSession_guid() {
        return session_guid;
    }

    public void setSession_guid(String session_guid) {
        this.session_guid = session_guid;
    }

    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getPrevious_statement_hash() {
        return previous_statement_hash;
    }

    public void setPrevious_statement_hash(String previous_statement_hash) {
        this.previous_statement_hash = previous_statement_hash;
    }


    /**
     * Non-static inner class: creating one takes a handle instance, e.g. handle.new RowInfo(), and
     * each RowInfo keeps a reference to that handle.
     */
    class RowInfo {
        private Integer column;
        private Integer row;

        public Integer getColumn() {
            return column;
        }

        public void setColumn(Integer column) {
            this.column = column;
        }

        public Integer getRow() {
            return row;
        }

        public void setRow(Integer row) {
            this.row = row;
        }

        /**
         * For column 3 and row 1 this yields RowInfo{column=3, row=1}.
         */
        @Override
        public String toString() {
            return "RowInfo{" +
                    "column=" + column +
                    ", row=" + row +
                    '}';
        }
    }
}
