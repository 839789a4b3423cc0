package com.meldetec.gerakansenamkegel;

/**
 * Tells whether an activity has a parent screen to go up to.
 */
public class NavigationHelper {

    /**
     * A parent is reachable when the activity's parent class names name an existing activity
     * other than itself.
     *
     * @param style the navigation style of the app ("material"); up navigation is the same for all
     */
    public boolean isParentReachable(AndromoActivity activity, String style) {
        String[] parentClassNames = activity.getParentClassNamesArray();
        if (parentClassNames != null) {
            for (String className : parentClassNames) {
                // The activity's own class never counts as its parent.
                if (!activity.getClass().getName().equals(className)) {
                    try {
                        // Class.forName also initializes the class, running its static
                        // initializers. The first class found decides.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
        }
        return false;
    }
}
