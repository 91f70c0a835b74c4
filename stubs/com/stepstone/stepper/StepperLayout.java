// Stand-in for the stepper library's step container view (com.stepstone.stepper.StepperLayout).
package com.stepstone.stepper;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the step fragment of the current position in a child container and a bar with a Back
 * button ("<") and a Next (">") or, on the last step, Complete ("OK") button.
 *
 * <p>Selecting a position shows its fragment, calls the listener's onStepSelected and then the
 * step's onSelected (once the fragment's view exists). The first step is selected as soon as both
 * an adapter and a listener are set. {@link #proceed()} (Next/Complete) verifies the step first;
 * {@link #goBack()} is the Back press.
 */
public class StepperLayout extends LinearLayout {

    private static final String TAG_PREFIX = "stepper:step:";

    private final FrameLayout container;
    private final Button backButton;
    private final Button nextButton;
    private final Button completeButton;

    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener;
    /** Step fragments made for the current adapter, by position. */
    private final List<Fragment> steps = new ArrayList<>();
    private int currentStepPosition;
    /** True once the current position has been announced to a listener. */
    private boolean selectionAnnounced;
    /** A step whose onSelected waits for its view. */
    private Fragment selectWhenViewCreated;

    private final FragmentManager.FragmentLifecycleCallbacks viewCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                    if (f == selectWhenViewCreated) {
                        selectWhenViewCreated = null;
                        ((Step) f).onSelected();
                    }
                }
            };

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        container = new FrameLayout(context);
        container.setId(View.generateViewId());
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        backButton = new Button(context);
        backButton.setText("<");
        View space = new View(context);
        nextButton = new Button(context);
        nextButton.setText(">");
        completeButton = new Button(context);
        completeButton.setText("OK");
        completeButton.setVisibility(GONE);
        bar.addView(backButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(space, new LayoutParams(0, 1, 1f));
        bar.addView(nextButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(completeButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        OnClickListener forward = new OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        };
        nextButton.setOnClickListener(forward);
        completeButton.setOnClickListener(forward);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    // ---- the library's API ----

    public AbstractFragmentStepAdapter getAdapter() {
        return adapter;
    }

    /** Replaces the steps and goes to the first one (announced once a listener is set too). */
    public void setAdapter(AbstractFragmentStepAdapter stepAdapter) {
        if (adapter != null) {
            adapter.getFragmentManager().unregisterFragmentLifecycleCallbacks(viewCallbacks);
        }
        adapter = stepAdapter;
        steps.clear();
        selectWhenViewCreated = null;
        selectionAnnounced = false;
        currentStepPosition = 0;
        if (adapter == null) {
            return;
        }
        FragmentManager fm = adapter.getFragmentManager();
        fm.registerFragmentLifecycleCallbacks(viewCallbacks, false);
        removeLeftoverSteps(fm);
        for (int i = 0; i < adapter.getCount(); i++) {
            steps.add(null);
        }
        if (adapter.getCount() > 0) {
            select(0);
        }
    }

    public void setListener(StepperListener stepperListener) {
        listener = stepperListener;
        if (listener != null && adapter != null && adapter.getCount() > 0 && !selectionAnnounced) {
            announce(currentStepPosition);
        }
    }

    public int getCurrentStepPosition() {
        return currentStepPosition;
    }

    /** Shows the step at position and announces it; positions outside the adapter are ignored. */
    public void setCurrentStepPosition(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        select(position);
    }

    // ---- pressing the buttons ----

    /** The Next press, or the Complete press on the last step. */
    public void proceed() {
        Step step = currentStep();
        if (step == null) {
            return;
        }
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            if (listener != null) {
                listener.onError(error);
            }
            return;
        }
        if (isLastStep()) {
            if (step instanceof BlockingStep) {
                ((BlockingStep) step).onCompleteClicked(new OnCompleteClickedCallback());
            } else {
                new OnCompleteClickedCallback().complete();
            }
        } else {
            if (step instanceof BlockingStep) {
                ((BlockingStep) step).onNextClicked(new OnNextClickedCallback());
            } else {
                new OnNextClickedCallback().goToNextStep();
            }
        }
    }

    /** The Back press: the step's onBackClicked, or the listener's onReturn on the first step. */
    public void goBack() {
        Step step = currentStep();
        if (step == null) {
            return;
        }
        if (currentStepPosition == 0) {
            if (listener != null) {
                listener.onReturn();
            }
        } else if (step instanceof BlockingStep) {
            ((BlockingStep) step).onBackClicked(new OnBackClickedCallback());
        } else {
            new OnBackClickedCallback().goToPrevStep();
        }
    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public Button getCompleteButton() {
        return completeButton;
    }

    // ---- inner workings ----

    private boolean isLastStep() {
        return adapter != null && currentStepPosition == adapter.getCount() - 1;
    }

    private Step currentStep() {
        if (adapter == null || currentStepPosition >= steps.size()) {
            return null;
        }
        return (Step) steps.get(currentStepPosition);
    }

    private void select(int position) {
        Fragment shown = currentStepPosition < steps.size() ? steps.get(currentStepPosition) : null;
        Fragment target = steps.get(position);
        FragmentManager fm = adapter.getFragmentManager();
        if (fm.isDestroyed()) {
            return;
        }
        boolean created = false;
        if (target == null) {
            target = (Fragment) adapter.createStep(position);
            steps.set(position, target);
            created = true;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (shown != null && shown != target && shown.isAdded() && !shown.isDetached()) {
            transaction.detach(shown);
        }
        if (created) {
            transaction.add(container.getId(), target, TAG_PREFIX + position);
        } else if (target.isDetached()) {
            transaction.attach(target);
        }
        // Not waiting for the view here: onSelected must come after the listener hears of it.
        selectWhenViewCreated = null;
        commit(transaction);

        currentStepPosition = position;
        boolean last = isLastStep();
        nextButton.setVisibility(last ? GONE : VISIBLE);
        completeButton.setVisibility(last ? VISIBLE : GONE);
        selectionAnnounced = false;
        if (listener != null) {
            announce(position);
        }
    }

    /** Tells the listener, then the step (now, or when its view has been made). */
    private void announce(int position) {
        selectionAnnounced = true;
        listener.onStepSelected(position);
        if (position != currentStepPosition) {
            return; // the listener moved on to another step already
        }
        Fragment step = steps.get(position);
        if (step.getView() != null) {
            ((Step) step).onSelected();
        } else {
            selectWhenViewCreated = step;
        }
    }

    private static void commit(FragmentTransaction transaction) {
        try {
            transaction.commitNowAllowingStateLoss();
        } catch (IllegalStateException busy) {
            // Inside another fragment transaction: run it right after that one.
            transaction.commitAllowingStateLoss();
        }
    }

    /** Step fragments the FragmentManager restored from an earlier instance of this view. */
    private static void removeLeftoverSteps(FragmentManager fm) {
        FragmentTransaction transaction = null;
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.getTag() != null && fragment.getTag().startsWith(TAG_PREFIX)) {
                if (transaction == null) {
                    transaction = fm.beginTransaction();
                }
                transaction.remove(fragment);
            }
        }
        if (transaction != null) {
            commit(transaction);
        }
    }

    // ---- callbacks and listener ----

    public class OnNextClickedCallback {

        OnNextClickedCallback() {
        }

        public void goToNextStep() {
            setCurrentStepPosition(currentStepPosition + 1);
        }

        public StepperLayout getStepperLayout() {
            return StepperLayout.this;
        }
    }

    public class OnCompleteClickedCallback {

        OnCompleteClickedCallback() {
        }

        public void complete() {
            if (listener != null) {
                listener.onCompleted(completeButton);
            }
        }

        public StepperLayout getStepperLayout() {
            return StepperLayout.this;
        }
    }

    public class OnBackClickedCallback {

        OnBackClickedCallback() {
        }

        public void goToPrevStep() {
            if (currentStepPosition == 0) {
                if (listener != null) {
                    listener.onReturn();
                }
            } else {
                setCurrentStepPosition(currentStepPosition - 1);
            }
        }

        public StepperLayout getStepperLayout() {
            return StepperLayout.this;
        }
    }

    public interface StepperListener {

        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }
}
