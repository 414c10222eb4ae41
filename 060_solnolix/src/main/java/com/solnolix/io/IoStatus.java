package com.solnolix.io;

import java.io.Serializable;

/**
 * Input/output status.
 *
 */
public class IoStatus implements Serializable {

    /**
     * False with either constructor unless true is passed.
     */
    private boolean isContinue;
    private String requestId;
    private String originalFile;
    private String newFile;
    private String reportFile;
    private String status;
    /**
     * Boxed: the setters may store null, so callers that unbox these counts must check.
     */
    private Long numberOfFiles = 1L;
    /**
     * Defaults to -1 rather than 0, so a count that was never set differs from a real zero.
     */
    private Long numberOfRecords = -1L;
    private String data = null;

    /**
     * Creates a new instance of IoStatus class.
     */
    public IoStatus() {
        // Repeats the field initializers, so both constructors start with 1 file and -1 records.
        isContinue = false;
        numberOfFiles = 1L;
        numberOfRecords = -1L;
    }

    /**
     * Creates a new instance of IoStatus class.
     *
     * @param isContinue boolean to indicate whether the process should continue
     */

    public IoStatus(boolean isContinue) {
        // numberOfFiles and numberOfRecords keep their field defaults of 1 and -1.
        this.isContinue = isContinue;

    }

    /**
     * Returns boolean to indicate whether the process should continue.
     *
     * @return true, if continue; otherwise false.
     */
    public boolean isContinue() {
        return isContinue;
    }

    /**
     * Sets boolean to indicate whether the process should continue.
     *
     * @param isContinue boolean to indicate whether the process should continue
     */

    public void setContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }

    /**
     * Gets the request id.
     *
     * @return request id
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Sets the request id.
     *
     * @param requestId the request id
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Gets the original file.
     *
     * @return the original file
     */
    public String getOriginalFile() {
        return originalFile;
    }

    /**
     * Sets the original file.
     *
     * @param originalFile the original file
     */
    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }

    /**
     * Gets the report file.
     *
     * @return the report file
     */
    public String getReportFile() {
        return reportFile;
    }

    /**
     * Sets the report file.
     *
     * @param reportFile the report file
     */
    public void setReportFile(String reportFile) {
        this.reportFile = reportFile;
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status the status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Gets the number of files.
     *
     * @return the number of files
     */
    public Long getNumberOfFiles() {
        return numberOfFiles;
    }

    /**
     * Sets the number of files.
     *
     * @param numberOfFiles the number of files
     */
    public void setNumberOfFiles(Long numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    /**
     * Gets the new file.
     *
     * @return the new file
     */
    public String getNewFile() {
        return newFile;
    }

    /**
     * Sets the new file.
     *
     * @param newFile the new file
     */
    public void setNewFile(String newFile) {
        this.newFile = newFile;
    }

    /**
     * Gets the number of records.
     *
     * @return the number of records
     */
    public Long getNumberOfRecords() {
        return numberOfRecords;
    }

    /**
     * Sets the number of records.
     *
     * @param numberOfRecords the number of records
     */
    public void setNumberOfRecords(Long numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    public String getData() {
        return data;
    }

    /**
     * Sets the data.
     *
     * @param data the new data
     */
    public void setData(String data) {
        this.data = data;
    }
}
