/*
 * Sugar ORM record for a subject, holding six string values in private fields that are reached
 * only through the getters and setters.
 */
package com.telnevio.quizapp.model;

import com.orm.SugarRecord;

public class Subject extends SugarRecord {
    private String title;
    private String subject;
    private String lockStatus;
    private String useraccount;
    private String subjectid;
    private String ageid;

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public void setTitle(String title)  {
        this.title = title;
    }

    public void setSubject(String subject) {
        this.subject =  subject;
    }

    /**
     * Leaves the id null, so saving inserts a new row with an id chosen by Sugar ORM.
     */
    public Subject(String title, String subject) {
        this.title = title;
        this.subject = subject;
    }

    public Subject(){

    }

    /**
     * Creates an object that carries only an id, with every text field null.
     */
    public Subject(Long id){
        setId(id);
    }

    /**
     * Sets the title and subject, then the id, while lockStatus, useraccount, subjectid and ageid
     * stay null.
     */
    public Subject(Long id, String title, String subject) {
        this.title = title;
        this.subject = subject;

        setId(id);
    }

    public String getLockStatus() {
        return lockStatus;
    }

    public String getUseraccount() {
        return useraccount;
    }

    public void setUseraccount(String useraccount) {
        this.useraccount = useraccount;
    }

    public void setLockStatus(String lockStatus) {
        this.lockStatus = lockStatus;
    }

    public String getSubjectid() {
        return subjectid;
    }

    public void setSubjectid(String subjectid) {
        this.subjectid = subjectid;
    }

    public String getAgeid() {
        return ageid;
    }

    public void setAgeid(String ageid) {
        this.ageid = ageid;
    }
}
