/*
 * Serializable holder for one stt_list row as TranscriptDao reads and writes it: row id, record
 * id, text and creation time in milliseconds.
 */
package com.ralrilix.jiahaotranscript.data;

import java.io.Serializable;

public class TranscriptRecord implements Serializable {

    /**
     * Database row key, filled by insert or read; updateRecord matches rows by it, while recordId
     * groups rows into one transcript.
     */
    private long rowId;
    // 流水號
    private int recordId;
    // 轉出文字
    private String text;
    // 轉出時間
    private long createdAt;

    public TranscriptRecord() {

    }

    public TranscriptRecord(long rowId, int recordId, String text, long createdAt) {
        this.rowId = rowId;
        this.recordId = recordId;
        this.text = text;
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getRowId() {
        return rowId;
    }

    public int getRecordId() {
        return recordId;
    }

    public String getText() {
        return text;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setText(String text) {
        this.text = text;
    }
}
