/*
 * Runs each submitted task on its own newly started thread.
 */
package cz.sylero.easy.activities;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor {
  public void execute(Runnable r) {
    new Thread(r).start();
  }
}
