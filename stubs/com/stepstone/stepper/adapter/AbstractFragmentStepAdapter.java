// Stand-in for the stepper library's Fragment-based step adapter (com.stepstone.stepper.adapter.AbstractFragmentStepAdapter).
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * Makes the steps (each a Fragment implementing Step) that StepperLayout shows through the given
 * FragmentManager.
 */
public abstract class AbstractFragmentStepAdapter {

    private final FragmentManager fragmentManager;
    protected final Context context;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    /** A new step for position; must be a androidx.fragment.app.Fragment. */
    public abstract Step createStep(int position);

    public abstract int getCount();

    public StepViewModel getViewModel(int position) {
        return new StepViewModel.Builder(context).create();
    }

    /** The FragmentManager the step fragments are added to. */
    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }
}
