/*
 * Holds one diese record as a mutable bean that Jackson fills from JSON and that can also go
 * through Java serialization. getPosition turns the latitude and longitude fields into a map
 * point, so the record can be placed by the maps clustering library. The extras field holds only
 * string ids. extraObject holds nothing until fillExtraFromIds is called with a catalog of
 * Extras.Extra entries, and each call rebuilds it. The nested enums give the fixed value sets for
 * the descriptive fields, and LikeMessage also uses LikeType as its type.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ignoreUnknown lets the JSON carry keys that have no matching field without making the read fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Diese implements Serializable, ClusterItem, Cloneable {

    /**
     * Fixed value, so streams written before a compatible change still read back; changing it
     * makes Java serialization reject older streams.
     */
    private static final long serialVersionUID = -4362765116484080558L;
    public Long id;
    public String dieserId;
    public String firstName;
    public String nickName;
    public int age;
    public long score;
    /**
     * Starts at -1 for objects built by the no-arg constructor; the other two constructors
     * overwrite it.
     */
    public int expectation = -1;
    /**
     * Shared by reference with any copy made by the copy constructor.
     */
    public List<DieseComment> dieseComments;
    /**
     * Ids of extras kept as plain strings; fillExtraFromIds resolves them into extraObject.
     */
    public List<String> extras;
    public String location;
    public String country;
    public String city;
    public String nationality;
    public String style;
    public String origin;
    public String job;
    public Long dateInMillisecond;
    /**
     * Both coordinates default to 0, so a record with no location set is placed by getPosition at
     * latitude 0, longitude 0.
     */
    public double latitude = 0;
    public double longitude = 0;
    public String comment;
    public int number;
    public EyesType eyes;
    public HairType hair;
    public BoobsType boobs;
    public BootyType booty;
    public PenisType penis;
    public SexType sex;
    public ZodiacType zodiac;
    public DurationType duration;
    public LikeType like;
    public boolean condom;
    public boolean orgasm;

    /**
     * No constructor here sets this list, so it stays null until assigned.
     */
    public List<Confirmation> confirmations;
    /**
     * Resolved form of extras, built only by fillExtraFromIds; no constructor sets it.
     */
    public List<Extras.Extra> extraObject;

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public Diese() {
    }

    /**
     * Copies every field except confirmations and extraObject, which stay null on the new object.
     * List fields are copied by reference, so dieseComments and extras are the same lists in both
     * objects and an edit to one shows in the other.
     */
    public Diese(Diese diese) {
        this.id = diese.id;
        this.dieserId = diese.dieserId;
        this.firstName = diese.firstName;
        this.nickName = diese.nickName;
        this.age = diese.age;
        this.score = diese.score;
        this.expectation = diese.expectation;
        this.dieseComments = diese.dieseComments;
        this.extras = diese.extras;
        this.location = diese.location;
        this.country = diese.country;
        this.city = diese.city;
        this.nationality = diese.nationality;
        this.style = diese.style;
        this.origin = diese.origin;
        this.job = diese.job;
        this.dateInMillisecond = diese.dateInMillisecond;
        this.latitude = diese.latitude;
        this.longitude = diese.longitude;
        this.comment = diese.comment;
        this.number = diese.number;
        this.eyes = diese.eyes;
        this.hair = diese.hair;
        this.boobs = diese.boobs;
        this.booty = diese.booty;
        this.penis = diese.penis;
        this.sex = diese.sex;
        this.zodiac = diese.zodiac;
        this.duration = diese.duration;
        this.like = diese.like;
        this.condom = diese.condom;
        this.orgasm = diese.orgasm;
    }


    /**
     * Sets every field from its argument except confirmations and extraObject, and each parameter
     * is tagged with the JSON key of the same name.
     */
    public Diese(@JsonProperty("id") Long id,
                 @JsonProperty("dieserId") String dieserId,
                 @JsonProperty("firstName") String firstName,
                 @JsonProperty("nickName") String nickName,
                 @JsonProperty("age") int age,
                 @JsonProperty("score") long score,
                 @JsonProperty("expectation") int expectation,
                 @JsonProperty("dieseComments") List<DieseComment> dieseComments,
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
                 @JsonProperty("eyes") EyesType eyes,
                 @JsonProperty("hair") HairType hair,
                 @JsonProperty("boobs") BoobsType boobs,
                 @JsonProperty("booty") BootyType booty,
                 @JsonProperty("penis") PenisType penis,
                 @JsonProperty("sex") SexType sex,
                 @JsonProperty("zodiac") ZodiacType zodiac,
                 @JsonProperty("duration") DurationType duration,
                 @JsonProperty("like") LikeType like,
                 @JsonProperty("condom") boolean condom,
                 @JsonProperty("orgasm") boolean orgasm
    ) {
        this.id = id;
        this.dieserId = dieserId;
        this.firstName = firstName;
        this.nickName = nickName;
        this.age = age;
        this.score = score;
        this.expectation = expectation;
        this.dieseComments = dieseComments;
        this.extras = extras;
        this.location = location;
        this.country = country;
        this.city = city;
        this.nationality = nationality;
        this.style = style;
        this.origin = origin;
        this.job = job;
        this.dateInMillisecond = dateInMillisecond;
        this.latitude = latitude;
        this.longitude = longitude;
        this.comment = comment;
        this.number = number;
        this.eyes = eyes;
        this.hair = hair;
        this.boobs = boobs;
        this.booty = booty;
        this.penis = penis;
        this.sex = sex;
        this.zodiac = zodiac;
        this.duration = duration;
        this.like = like;
        this.condom = condom;
        this.orgasm = orgasm;
    }

    public enum SexType {
        MALE, FEMALE
    }

    public enum HairType {
        BLOND, DARK, BROWN, LIGHT_BROWN, RED
    }

    public enum EyesType {
        BLUE, BROWN, GREEN
    }

    public enum DurationType {SHORT, NORMAL, LONG}

    /**
     * PenisType, BoobsType and BootyType share the constant names XS to XL but are distinct types,
     * so a value of one cannot be stored in a field of another.
     */
    public enum PenisType {XS, S, M, L, XL}

    public enum BoobsType {XS, S, M, L, XL}

    public enum BootyType {XS, S, M, L, XL}

    public enum WhenType {MORNING, DAYTIME, EVENING, NIGHT}

    public enum ZodiacType {AQUARIUS, ARIES, CANCER, CAPRICORN, GEMINI, LEO, LIBRA, PISCES, SAGITTARIUS, SCORPIO, TAURUS, VIRGO}

    // Resolves the extra ids of this diese into the matching extras of the given list
    public void fillExtraFromIds(List<Extras.Extra> list) {
        // With no ids the method returns at once and leaves any earlier extraObject as it was.
        if (extras == null) {
            return;
        }
        // A fresh list replaces the old one, so repeated calls don't pile up entries.
        extraObject = new ArrayList<>();
        // The outer loop runs over the ids, so the result follows the order of extras: ids ["b",
        // "a"] against a catalog [a, b] give extraObject [b, a]. An id with no match adds nothing,
        // and an id matched by two catalog entries adds both.
        for (String id : extras) {
            for (Extras.Extra extra : list) {
                // equals is called on the catalog side, so every catalog entry needs a non-null
                // id, while a null id in extras just matches nothing.
                if (extra.id.equals(id)) {
                    extraObject.add(extra);
                }
            }
        }
    }

    /**
     * Each constant carries a string equal to its own name, and toString and getValue both return
     * it, so printing a constant gives the same text as name(); LikeMessage.toMap stores that
     * text.
     */
    public enum LikeType {
        VERY_BAD("VERY_BAD"),
        BAD("BAD"),
        NORMAL("NORMAL"),
        GOOD("GOOD"),
        VERY_GOOD("VERY_GOOD"),
        LIKE("LIKE"),
        ALL("ALL");

        private final String type;

        LikeType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public String getValue() {
            return type;
        }
    }
}
