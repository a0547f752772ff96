/*
 * Immutable event value made through its nested Builder. Each Builder setter stores one field and
 * returns the builder for chaining, and build copies the four fields into a new event.
 */
package com.solvitra.truemobilehealth.utils;

/**
 * One analytics event: category, action, label and an optional value.
 */
public class AnalyticsEvent {
    private final String category;
    private final String action;
    private final String label;
    /**
     * Boxed so an event can carry no value. It is null when value was never set on the builder.
     */
    private final Integer value;

    /**
     * Private, so Builder.build is the only way to create an event.
     */
    private AnalyticsEvent(Builder builder) {
        category = builder.category;
        action = builder.action;
        label = builder.label;
        value = builder.value;
    }

    public String getCategory() { return category; }
    public String getAction() { return action; }
    public String getLabel() { return label; }
    public Integer getValue() { return value; }

    /**
     * The builder is mutable and checks nothing: unset strings stay null, and calling build twice
     * gives two events with whatever fields were set at each call.
     */
    public static class Builder {
        private String category;
        private String action;
        private String label;
        private Integer value;

        public Builder category(String category) { this.category = category; return this; }
        public Builder action(String action) { this.action = action; return this; }
        public Builder label(String label) { this.label = label; return this; }
        public Builder value(Integer value) { this.value = value; return this; }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(this);
        }
    }
}
