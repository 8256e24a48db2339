/*
 * Declares an empty final class with no fields or methods.
 */
package de.dallera.app.services.notifications;

public final class NotificationServiceKt {}
