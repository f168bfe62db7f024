/*
 * Success callback for addLinkedModules; it runs the updateProgramsRunnable held by its parent
 * runnable.
 */
package fr.welmevio.connectedpool.activities;

class AddLinkedModulesSuccessRunnable implements Runnable {
    final AddLinkedModulesRunnable parent;

    AddLinkedModulesSuccessRunnable(AddLinkedModulesRunnable parent) {
        this.parent = parent;
    }

    public void run() {
        this.parent.updateProgramsRunnable.run();
    }
}
