// Stand-in for the Scoop theme library (com.ftinc:scoop, not served): the registry of the app's
// theme flavors and of the one the user chose, which it keeps in the shared preferences.
package com.ftinc.scoop;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Scoop {
    private static final String KEY_FLAVOR = "scoop_flavor";
    private static final Scoop INSTANCE = new Scoop();

    private final List<Flavor> flavors = new ArrayList<>();
    private Flavor currentFlavor;
    private SharedPreferences preferences;

    public static Scoop getInstance() {
        return INSTANCE;
    }

    public static Builder waffleCone() {
        return new Builder();
    }

    public Flavor getCurrentFlavor() {
        return currentFlavor;
    }

    public List<Flavor> getFlavors() {
        return flavors;
    }

    public void choose(Flavor flavor) {
        currentFlavor = flavor;
        preferences.edit().putString(KEY_FLAVOR, flavor.getName()).apply();
    }

    /**
     * The chosen flavor is the one stored under its name, or else the default one.
     */
    private void initialize(List<Flavor> newFlavors, Flavor defaultFlavor, SharedPreferences preferences) {
        this.preferences = preferences;
        flavors.clear();
        flavors.addAll(newFlavors);
        currentFlavor = defaultFlavor;
        String chosen = preferences.getString(KEY_FLAVOR, null);
        for (Flavor flavor : flavors) {
            if (flavor.getName().equals(chosen)) {
                currentFlavor = flavor;
            }
        }
    }

    public static class Flavor {
        private final String name;
        private final int styleResource;

        Flavor(String name, int styleResource) {
            this.name = name;
            this.styleResource = styleResource;
        }

        public String getName() {
            return name;
        }
    }

    public static class Builder {
        private final List<Flavor> flavors = new ArrayList<>();
        private Flavor defaultFlavor;
        private SharedPreferences preferences;

        public Builder addFlavor(String name, int styleResource, boolean isDefault) {
            Flavor flavor = new Flavor(name, styleResource);
            flavors.add(flavor);
            if (isDefault) {
                defaultFlavor = flavor;
            }
            return this;
        }

        public Builder addFlavor(String name, int styleResource) {
            return addFlavor(name, styleResource, false);
        }

        public Builder setSharedPreferences(SharedPreferences preferences) {
            this.preferences = preferences;
            return this;
        }

        public void initialize() {
            INSTANCE.initialize(flavors, defaultFlavor, preferences);
        }
    }
}
