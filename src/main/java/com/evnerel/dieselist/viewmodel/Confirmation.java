/*
 * A Diese plus the dieseId string it points to, mapped from JSON by Jackson with unknown keys
 * ignored. The annotated constructor binds each JSON key to a parameter and passes every value
 * except dieseId by position to Diese's constructor. The copy constructor rebuilds an instance
 * from another by reading the same inherited fields in the same order.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Confirmation extends Diese {
    /**
     * A fixed id for Java serialization, instead of one computed from the class shape.
     */
    private final static long serialVersionUID = 1L;

    public String dieseId;

    public Confirmation() {
    }

    /**
     * Each parameter is bound by its JSON key, and the key dieseComments feeds the parameter
     * dieseComment. Under Jackson's defaults, primitive parameters such as age, latitude or condom
     * get 0 or false when their key is absent.
     */
    public Confirmation(@JsonProperty("id") Long id,
                        @JsonProperty("dieserId") String dieserId,
                        @JsonProperty("firstName") String firstName,
                        @JsonProperty("nickName") String nickName,
                        @JsonProperty("age") int age,
                        @JsonProperty("score") long score,
                        @JsonProperty("expectation") int expectation,
                        @JsonProperty("dieseComments") List<DieseComment> dieseComment,
                        @JsonProperty("extras") List<String> extras,
                        @JsonProperty("location") String location,
                        @JsonProperty("country") String country,
                        @JsonProperty("city") String city,
                        @JsonProperty("nationality") String nationality,
                        @JsonProperty("style") String style,
                        @JsonProperty("origin") String origin,
                        @JsonProperty("job") String job,
                        @JsonProperty("dateInMillisecond") Long dateInMillisecond,
                        @JsonProperty("latitude") double latitude,
                        @JsonProperty("longitude") double longitude,
                        @JsonProperty("comment") String comment,
                        @JsonProperty("number") int number,
                        @JsonProperty("eyes") Diese.EyesType eyes,
                        @JsonProperty("hair") Diese.HairType hair,
                        @JsonProperty("boobs") Diese.BoobsType boobs,
                        @JsonProperty("booty") Diese.BootyType booty,
                        @JsonProperty("penis") Diese.PenisType penis,
                        @JsonProperty("sex") Diese.SexType sex,
                        @JsonProperty("zodiac") Diese.ZodiacType zodiac,
                        @JsonProperty("duration") Diese.DurationType duration,
                        @JsonProperty("like") Diese.LikeType like,
                        @JsonProperty("condom") boolean condom,
                        @JsonProperty("orgasm") boolean orgasm,
                        @JsonProperty("dieseId") String dieseId) {
        // Passes 32 arguments by position. Neighbours of the same type, such as the seven strings
        // from location to job or the two doubles, can be swapped and still compile while filling
        // the wrong fields.
        super(id, dieserId, firstName, nickName, age, score, expectation, dieseComment, extras, location, country, city, nationality, style, origin, job, dateInMillisecond, latitude, longitude, comment, number, eyes, hair, boobs, booty, penis, sex, zodiac, duration, like, condom, orgasm);
        this.dieseId = dieseId;
    }

    /**
     * Passes the source's inherited fields in the same positional order as the JSON constructor,
     * then copies dieseId; a null argument throws NullPointerException.
     */
    public Confirmation(Confirmation confirmation) {
        super(confirmation.id, confirmation.dieserId, confirmation.firstName, confirmation.nickName, confirmation.age, confirmation.score, confirmation.expectation, confirmation.dieseComments, confirmation.extras, confirmation.location, confirmation.country, confirmation.city, confirmation.nationality, confirmation.style, confirmation.origin, confirmation.job, confirmation.dateInMillisecond, confirmation.latitude, confirmation.longitude, confirmation.comment, confirmation.number, confirmation.eyes, confirmation.hair, confirmation.boobs, confirmation.booty, confirmation.penis, confirmation.sex, confirmation.zodiac, confirmation.duration, confirmation.like, confirmation.condom, confirmation.orgasm);
        this.dieseId = confirmation.dieseId;
    }
}
