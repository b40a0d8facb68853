/*
 * Describes a dieser account as a Jackson-mapped bean that can also go through Java serialization.
 * Each field is tagged with the JSON key it is read from and written to, so the private fields are
 * mapped directly and don't depend on the getters. The class also holds the account's list of
 * Diese records and can be copied with clone.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class Dieser implements Serializable, Cloneable {

    private static final long serialVersionUID = 8847499061681136159L;

    @JsonProperty("score")
    public long score;
    /**
     * The JSON key is dieseList with a capital L, unlike the field name.
     */
    @JsonProperty("dieseList")
    public ArrayList<Diese> dieselist;
    @JsonProperty("photo")
    private Photo photo;
    @JsonProperty("password")
    private String password;
    @JsonProperty("mail")
    private String mail;
    @JsonProperty("id")
    private long id;
    @JsonProperty("nickName")
    private String nickName;
    @JsonProperty("dateTime")
    private long dateTime;
    @JsonProperty("badges")
    public List<String> badges;
    @JsonProperty("biography")
    public String biography;
    @JsonProperty("grade")
    public String grade;
    @JsonProperty("activateAccount")
    public boolean activateAccount;
    @JsonProperty("activateDateTime")
    public long activateDateTime;
    @JsonProperty("dieseCount")
    private int dieseCount;
    
    /**
     * Object.clone makes a shallow copy, so dieselist, badges and photo are the same objects in
     * the copy and the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Dieser() {
    }

    public String getMail() {
        return mail;
    }
    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Boxes the primitive id, so the result is never null.
     */
    public Long getId() {
        return id;
    }
    /**
     * The argument is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public long getDateTime() {
        return dateTime;
    }
    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public Photo getPhoto() {
        return photo;
    }
    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public int getDieseCount() {
        return dieseCount;
    }
    public void setDieseCount(final int dieseCount) {
        this.dieseCount = dieseCount;
    }


}
