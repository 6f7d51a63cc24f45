/*
 * Collects the plans offered to the account, the ids of plans the user currently holds and an
 * error flag, and passes them between components as a Parcelable. addPlans merges in new plans and
 * skips any that equal one already held, comparing by PlanData id and period. The plan list stays
 * null until setPlans, addPlans or the parcel constructor fills it.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that represents a list of available plans/packages.
 */

public class PlanList implements Parcelable {

    private ArrayList<PlanData> plans;
    private boolean error = false;
    /**
     * Final and created up front, so getCurrentPlans never returns null.
     */
    private final List<String> currentPlans = new ArrayList<>();

    public PlanList() {
        ;
    }

    /**
     * Reads the error flag, the current plan ids and then the plans, in the order writeToParcel
     * writes them. readStringList adds into the existing currentPlans list.
     */
    private PlanList(Parcel in) {
        boolean[] bools = new boolean[1];
        in.readBooleanArray(bools);

        error = bools[0];

        in.readStringList(currentPlans);
        plans = in.readArrayList(PlanData.class.getClassLoader());
    }

    public void addCurrentPlan(String plan) {
        currentPlans.add(plan);
    }

    public void addCurrentPlans(List<String> plans) {
        currentPlans.addAll(plans);
    }

    /**
     * Each incoming plan is checked against the growing list, so duplicates inside planlist are
     * dropped as well: adding A, A, B to an empty list keeps A and B.
     */
    public void addPlans(ArrayList<PlanData> planlist) {
        if (plans == null) {
            plans = new ArrayList<>();
        }

        for (PlanData plan : planlist) {
            if (!plans.contains(plan)) {
                plans.add(plan);
            }
        }
    }

    public void clearCurrentPlans() {
        currentPlans.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list, so changes made by the caller alter this object.
     */
    public List<String> getCurrentPlans() {
        return currentPlans;
    }

    public ArrayList<PlanData> getPlans() {
        return plans;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Copies into a new list, so later changes to the caller's list do not reach this object.
     */
    public void setPlans(ArrayList<PlanData> plans) {
        this.plans = new ArrayList<>();
        this.plans.addAll(plans);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{
                error
        });
        dest.writeStringList(currentPlans);
        dest.writeList(plans);
    }

    public static final Parcelable.Creator<PlanList> CREATOR = new Parcelable.Creator<PlanList>() {
        public PlanList createFromParcel(Parcel in) {
            return new PlanList(in);
        }

        public PlanList[] newArray(int size) {
            return new PlanList[size];
        }
    };
}
