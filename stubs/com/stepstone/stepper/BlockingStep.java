// Stand-in for the stepper library's step that decides itself when to move on (com.stepstone.stepper.BlockingStep).
package com.stepstone.stepper;

/** A step that gets the Next/Complete/Back press with a callback it may call to go on. */
public interface BlockingStep extends Step {

    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
