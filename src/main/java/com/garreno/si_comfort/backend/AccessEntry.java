/*
 * Holds one access slot's metadata: a fixed index, a name, a description, a user type, an active
 * flag and a time window. The window is stored as start and end timestamps. setDuration and
 * getDurationMillis convert between the window and a length measured from the start.
 */
package com.garreno.si_comfort.backend;

public abstract class AccessEntry {
    private long endTime = 0L;
    private boolean active = false;
    public long getDurationMillis() {
        // Returns end minus start, capped at Integer.MAX_VALUE so it fits an int. For example,
        // start 1000 and end 1500 give 500. A negative difference is returned unchanged.
        return Math.min(endTime - startTime, 2147483647L);
    }

    private int index;
    public int getIndex() {
        return index;
    }

    private String name;
    public String getName() {
        // A null name reads as an empty string, so callers never get null.
        return name == null ? "" : name;
    }

    private String description;
    public String getDescription() {
        return description == null ? "" : description;
    }

    private UserType type = UserType.NOT_SET;

    private long startTime = 0L;
    public enum UserType {
        NOT_SET(0),
        ADMIN(1),
        USER(2),
        ONETIME(3),
        INTERVAL(4);

        private int code;
        UserType(int code) {this.code = code;}
        public int getCode() {return code;}
    }
    public long getStartTime() {
        return startTime;
    }
    public long getEndTime() {return endTime;}

    public UserType getType() {
        return type;
    }

    public boolean isAdmin() {
        return type == UserType.ADMIN;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    public void setDuration(long duration) {
        // Works from the current startTime, so set the start first. With start 1000 and duration
        // 500, endTime becomes 1500. A later setStartTime does not move the end.
        endTime = startTime + duration;
    }
    public void setName(String name) {this.name = name;}
    public void setDescription(String description) {
        this.description = description;
    }
    public void setStartTime(long startTime) {this.startTime = startTime;}
    public void setEndTime(long endTime) {this.endTime = endTime;}
    public void setType(UserType type) {
        this.type = type;
    }

    public AccessEntry(int slot) {
        index = slot;
    }

}
