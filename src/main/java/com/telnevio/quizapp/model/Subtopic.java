/*
 * Sugar ORM record for a subtopic, holding its name, a local name and a numeric subject value.
 */
package com.telnevio.quizapp.model;

import com.orm.SugarRecord;

public class Subtopic extends SugarRecord {
    private String subtopic;
    private String subtopiclocal;
    private Long subject;

    public String getSubtopic() {
        return subtopic;
    }

    public void setSubtopic(String subtopic) {
        this.subtopic = subtopic;
    }

    public Long getSubject() {
        return subject;
    }

    public void setSubject(Long subject) {
        this.subject = subject;
    }

    /**
     * Sets the id explicitly. Subtopiclocal is not set here and stays null until setSubtopiclocal
     * is called.
     */
    public Subtopic(Long id, String subtopic, Long subject) {
        this.subtopic = subtopic;
        this.subject = subject;
        setId(id);
    }

    /**
     * Empty constructor that Sugar ORM uses when loading.
     */
    public Subtopic() {

    }

    public String getSubtopiclocal() {
        return subtopiclocal;
    }

    public void setSubtopiclocal(String subtopiclocal) {
        this.subtopiclocal = subtopiclocal;
    }
}
