package com.lannobex.portalspy.ui;

/**
 * Listener interface for the completion of a task
 */
public interface CompletionListener {

  /**
   * Method invoked on the successful completion of a task
   * @param result the result of the completed task
   */
  void successfulCompletion(Object result);
  
  /**
   * Method invoked on the unsuccessful completion of a task
   * @param e the exception thrown
   * @param result the result of the completed task
   */
  void failedCompletion(Throwable e, Object result);

}
