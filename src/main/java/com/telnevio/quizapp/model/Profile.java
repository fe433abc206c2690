/*
 * Sugar ORM record for a user profile, holding age, name, a sample answer, the parent account,
 * avatar, language, age id and country, each exposed through a plain getter and setter.
 */
package com.telnevio.quizapp.model;

import com.orm.SugarRecord;

public class Profile extends SugarRecord {
    /**
     * The fields are package-private, so code outside this package reads them only through the
     * accessors.
     */
    int age;
    String sampleQuestionResponse;
    String name;
    String parentaccount;
    String avatar;
    String language;
    long ageId;
    String country;

    /**
     * Sugar ORM needs this constructor to create objects from rows.
     */
    public Profile(){

    }

    /**
     * Assigns the given id so the object matches an existing or chosen row. Language, ageId and
     * country stay unset, with ageId at 0.
     */
    public Profile(Long id, int age, String sampleQuestionResponse, String name, String parentaccount, String avatar) {
        this.age = age;
        this.sampleQuestionResponse = sampleQuestionResponse;
        this.name = name;
        this.parentaccount = parentaccount;
        this.avatar = avatar;

        setId(id);
    }

    /**
     * Leaves the id null, so Sugar ORM assigns one on the first save. The parent account and
     * avatar also stay null.
     */
    public Profile(int age, String sampleQuestionResponse, String name) {
        this.age = age;
        this.sampleQuestionResponse = sampleQuestionResponse;
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getSampleQuestionResponse() {
        return sampleQuestionResponse;
    }

    public void setSampleQuestionResponse(String sampleQuestionResponse) {
        this.sampleQuestionResponse = sampleQuestionResponse;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentaccount() {
        return parentaccount;
    }

    public void setParentaccount(String parentaccount) {
        this.parentaccount = parentaccount;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getAgeId() {
        return ageId;
    }

    public void setAgeId(long ageId) {
        this.ageId = ageId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
