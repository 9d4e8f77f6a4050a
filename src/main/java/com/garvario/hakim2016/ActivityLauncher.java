package com.garvario.hakim2016;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides a simple API and utility methods for launching Activity instances
 */
public final class ActivityLauncher {

    /**
     * Launch an arbitrary activity that takes an Intent
     */
    public static void startActivityWithIntent(final Activity activity, final Intent intent) {
        // Same prepare-then-launch order as in launchActivityByName.
        ActivityLifecycleHelper.prepareLaunch();
        ActivityLifecycleHelper.launch(activity, new LaunchRequest(activity, intent));
    }

    /**
     * Launch an activity based on its class name. Classes that are not
     * activities get their "runIntent" methods invoked instead.
     */
    public static void launchActivityByName(final Activity activity, final String packagePostfix, final String activityClassName) {
        // The class path is the app package plus packagePostfix; activityClassName only appears in
        // the message. For example, package "a.b" with postfix "ui.Main" gives "a.b.ui.Main".
        final String packageName = activity.getPackageName();
        final String classPath = packageName + "." + packagePostfix;
        try {
            final Class<Activity> activityClass = Activity.class;
            final Class<?> dynamicClass = Class.forName(classPath);
            if (activityClass.isAssignableFrom(dynamicClass)) {
                // construct an intent and add it to the queue
                final Intent intent = new Intent(activity, dynamicClass);
                // If this activity is already in the task, the activities above it are closed
                // rather than stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityLifecycleHelper.prepareLaunch();
                ActivityLifecycleHelper.launch(activity, new LaunchRequest(activity, intent));
            } else {
                // Non-activity classes need an accessible no-argument constructor. Every declared
                // method named runIntent is invoked with the activity, and exceptions thrown
                // inside it are dropped.
                final Object object = dynamicClass.newInstance();
                final Method[] methods = dynamicClass.getDeclaredMethods();
                for (final Method method : methods) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(object, activity);
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown class or a failed instantiation launches nothing and returns normally.
            final String message = "Unknown class '" + classPath + "' for '"
                    + activityClassName + "' activity.";
        } catch (InstantiationException | IllegalAccessException e) {
        }
    }
}
