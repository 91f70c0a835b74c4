// Stand-in for the stepper library's step contract (com.stepstone.stepper.Step).
package com.stepstone.stepper;

public interface Step {

    /** null lets the stepper go on; an error keeps it on this step. */
    VerificationError verifyStep();

    /** Called each time this step becomes the current one, once its view exists. */
    void onSelected();

    void onError(VerificationError error);
}
