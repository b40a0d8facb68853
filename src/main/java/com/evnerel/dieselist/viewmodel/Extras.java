/*
 * Holds the catalog of Extra entries that Jackson reads from one JSON object, grouped into named
 * category lists. Each Extra is an immutable entry with an id, an ExtraType, text fields and
 * points. Diese.fillExtraFromIds matches its string ids against such entries.
 * ExtraType.getExtraRawType folds the detailed types into the coarser ExtraRawType groups, and
 * getAll flattens the category lists into one list.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public final class Extras implements Serializable {
    public List<Extra> building;
    public List<Extra> home;
    public List<Extra> transport;
    public List<Extra> support;
    public List<Extra> publicPlace;
    public List<Extra> incredible;
    public List<Extra> accessories;
    public List<Extra> food;
    public List<Extra> costume;
    public List<Extra> countries;
    public List<Extra> origins;
    public List<Extra> jobs;
    public List<Extra> ranks;
    public List<Extra> badges;
    public List<Extra> styles;
    public List<Extra> positions;
    public List<Extra> actionScore;
    public List<Extra> online;
    public List<Extra> dating;

    /**
     * Jackson calls this constructor with one list per key. Five keys differ from the field names:
     * public_place, origin, style, position and action_score. A key missing from the JSON leaves
     * its list null.
     */
    @JsonCreator
    public Extras(@JsonProperty("building") List<Extra> building,
                  @JsonProperty("home") List<Extra> home,
                  @JsonProperty("transport") List<Extra> transport,
                  @JsonProperty("support") List<Extra> support,
                  @JsonProperty("public_place") List<Extra> publicPlace,
                  @JsonProperty("incredible") List<Extra> incredible,
                  @JsonProperty("accessories") List<Extra> accessories,
                  @JsonProperty("food") List<Extra> food,
                  @JsonProperty("costume") List<Extra> costume,
                  @JsonProperty("countries") List<Extra> countries,
                  @JsonProperty("origin") List<Extra> origins,
                  @JsonProperty("jobs") List<Extra> jobs,
                  @JsonProperty("ranks") List<Extra> ranks,
                  @JsonProperty("badges") List<Extra> badges,
                  @JsonProperty("style") List<Extra> styles,
                  @JsonProperty("position") List<Extra> positions,
                  @JsonProperty("action_score") List<Extra> actionScore,
                  @JsonProperty("online") List<Extra> online,
                  @JsonProperty("dating") List<Extra> dating) {
        this.building = building;
        this.home = home;
        this.transport = transport;
        this.support = support;
        this.publicPlace = publicPlace;
        this.incredible = incredible;
        this.accessories = accessories;
        this.food = food;
        this.costume = costume;
        this.countries = countries;
        this.origins = origins;
        this.jobs = jobs;
        this.ranks = ranks;
        this.badges = badges;
        this.styles = styles;
        this.positions = positions;
        this.actionScore = actionScore;
        this.online = online;
        this.dating = dating;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Extra implements Serializable {
        public final String id;
        public final ExtraType type;
        public final String label;
        public final String description;
        public final String subtitle;
        public final int points;

        /**
         * The subtitle is read from the JSON key soustitre, and a missing points key gives 0.
         */
        @JsonCreator
        public Extra(@JsonProperty("id") String id,
                     @JsonProperty("type") ExtraType type,
                     @JsonProperty("label") String label,
                     @JsonProperty("description") String description,
                     @JsonProperty("soustitre") String subtitle,
                     @JsonProperty("points") int points) {
            this.id = id;
            this.type = type;
            this.label = label;
            this.description = description;
            this.subtitle = subtitle;
            this.points = points;
        }
    }

    /**
     * The coarse groups that ExtraType.getExtraRawType returns.
     */
    public enum ExtraRawType {
        PLACE, SUPPORT, ACCESSORIES, FOOD, COSTUME, STYLE, COUNTRY, ORIGIN, JOB, BADGE, RANK, POSITION, OTHER, ACTION_SCORE, WHEN, SOLITARY_PLEASURE, ONLINE, DATING
    }

    public enum ExtraType {
        ONLINE, DATING, HOME, BUILDING, TRANSPORT, PUBLIC_PLACE, INCREDIBLE, SUPPORT, ACCESSORIES, FOOD, COSTUME, PRELIMINARY, CLASSIC, SPECIAL, HARD, ALL, OPEN_FOLDER, DIESE, CONFIRM, KISS, ORIGIN, NORTH_AMERICA, SOUTH_AMERICA, EUROPE, AFRICA, ASIA, OCEANIA, ANTARTICA, CARIBBEAN_ISLAND, ATLANTIC_ISLAND, PACIFIC_ISLAND, INDIAN_ISLAND, JOB, BADGE_FEATURES, BADGE_DIESER_TRAVEL, BADGE_DIESER_PERIOD, BADGE_FIRST_TIME, BADGE_PLACE, BADGE_SUPPORT, BADGE_DIESE, BADGE_POSITION, BADGE_STABILITY, RANK, ACTION_SCORE, WHEN, SOLITARY_PLEASURE;

        /**
         * Maps each detailed type to its group: the nine BADGE_ types to BADGE, the eleven
         * continent and island types to COUNTRY, the seven place-like types including ONLINE and
         * DATING to PLACE, the four position types to POSITION, and ALL, DIESE, CONFIRM, KISS and
         * OPEN_FOLDER to STYLE. Each of the other named cases maps to the group of the same name.
         */
        public ExtraRawType getExtraRawType() {
            switch (this) {
                case BADGE_FEATURES:
                case BADGE_DIESER_TRAVEL:
                case BADGE_DIESER_PERIOD:
                case BADGE_FIRST_TIME:
                case BADGE_PLACE:
                case BADGE_SUPPORT:
                case BADGE_DIESE:
                case BADGE_POSITION:
                case BADGE_STABILITY:
                    return ExtraRawType.BADGE;

                case JOB:
                    return ExtraRawType.JOB;

                case RANK:
                    return ExtraRawType.RANK;

                case ORIGIN:
                    return ExtraRawType.ORIGIN;

                case NORTH_AMERICA:
                case SOUTH_AMERICA:
                case EUROPE:
                case AFRICA:
                case ASIA:
                case OCEANIA:
                case ANTARTICA:
                case CARIBBEAN_ISLAND:
                case ATLANTIC_ISLAND:
                case PACIFIC_ISLAND:
                case INDIAN_ISLAND:
                    return ExtraRawType.COUNTRY;

                case HOME:
                case BUILDING:
                case TRANSPORT:
                case PUBLIC_PLACE:
                case INCREDIBLE:
                case ONLINE:
                case DATING:
                    return ExtraRawType.PLACE;

                case PRELIMINARY:
                case CLASSIC:
                case SPECIAL:
                case HARD:
                    return ExtraRawType.POSITION;

                case ALL:
                case DIESE:
                case CONFIRM:
                case KISS:
                case OPEN_FOLDER:
                    return ExtraRawType.STYLE;

                case SUPPORT:
                    return ExtraRawType.SUPPORT;

                case ACCESSORIES:
                    return ExtraRawType.ACCESSORIES;

                case FOOD:
                    return ExtraRawType.FOOD;

                case COSTUME:
                    return ExtraRawType.COSTUME;

                case WHEN:
                    return ExtraRawType.WHEN;

                case SOLITARY_PLEASURE:
                    return ExtraRawType.SOLITARY_PLEASURE;

                // ACTION_SCORE is the only current constant that reaches this branch, so it maps
                // to OTHER. A constant added later also lands here until a case is written for it.
                default:
                    return ExtraRawType.OTHER;
            }
        }
    }

    /**
     * Appends the category lists into a new list in a fixed order, building first and dating last,
     * so changing the result leaves the catalog lists alone. Every list it reads must be non-null,
     * since ArrayList.addAll throws NullPointerException on null, so a category missing from the
     * JSON makes this call fail.
     */
    public List<Extra> getAll() {
        final List<Extra> temp = new ArrayList<>();
        temp.addAll(building);
        temp.addAll(home);
        temp.addAll(transport);
        temp.addAll(support);
        temp.addAll(publicPlace);
        temp.addAll(incredible);
        temp.addAll(accessories);
        temp.addAll(food);
        temp.addAll(costume);
        temp.addAll(countries);
        temp.addAll(origins);
        temp.addAll(jobs);
        temp.addAll(ranks);
        temp.addAll(badges);
        temp.addAll(styles);
        temp.addAll(positions);
        temp.addAll(online);
        temp.addAll(dating);
        return temp;
    }
}
