/*
 * Sends app events to Firebase Analytics. Each helper builds an AnalyticsEvent with a fixed
 * category and hands it to logAnalyticsEvent, which copies the category, action, label and
 * optional value into a Bundle and logs it under the given event name.
 */
package com.solvitra.truemobilehealth

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.solvitra.truemobilehealth.utils.AnalyticsEvent

fun logAnalyticsEvent(context: Context, name: String, event: AnalyticsEvent) {
    val params = Bundle()
    params.putString("category", event.category)
    params.putString("action", event.action)
    params.putString("label", event.label)
    // The value key is added only when a value is set, so an event without one carries no "value"
    // rather than zero.
    event.value?.let { params.putInt("value", it) }
    FirebaseAnalytics.getInstance(context).logEvent(name, params)
}

fun logSessionEvent(context: Context, action: String, label: String) {
    logAnalyticsEvent(context, "Session", AnalyticsEvent.Builder().category("Session").action(action).label(label).build())
}

fun logViewEvent(context: Context, screen: String) {
    logAnalyticsEvent(context, "View", AnalyticsEvent.Builder().category("View").action("Viewed").label(screen).build())
}

/**
 * A client's message is logged as "Sent" and any other as "Received"; serviceType may be null and
 * becomes the label.
 */
fun logMessagingEvent(context: Context, serviceType: String?, isClient: Boolean) {
    logAnalyticsEvent(context, "Messaging", AnalyticsEvent.Builder().category("Messaging")
            .action(if (isClient) "Sent" else "Received")
            .label(serviceType)
            .build())
}
