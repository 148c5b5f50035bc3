/*
 * Runs submitted Runnables on a group of worker threads that all take tasks from one shared queue.
 * The constructor starts the initial workers. execute adds one more worker when tasks are already
 * waiting and the cap allows, then enqueues the task. Each worker loops, taking and running tasks,
 * and stops when the queue hands back null.
 */
package edu.cyverix.net.slp;

/**
 * Simple Thread Pooling Implementation.
 */
class ThreadPool extends ThreadGroup{

  /**
   * Worker thread that belongs to the pool's thread group and takes its name from a counter shared
   * by all pools.
   */
  private static class SLPThread extends Thread{
    final ThreadPool threadPool;
    
    public SLPThread(ThreadPool tp){
      super(tp, "SLP_T"+_threadId++);
      threadPool = tp;
    }
    
    public void run(){
      Runnable task;
      // A null task ends this worker. A task that throws is reported as an uncaught exception of
      // the pool's group, and the worker goes on with the next task.
      task = threadPool._taskQueue.dequeue();
      while (task != null){
        try {
          task.run();
        } catch (RuntimeException e) {
          threadPool.uncaughtException(this, e);
        }
        task = threadPool._taskQueue.dequeue();
      }
    }
  }

  private static int _threadId = 0;
  private static int _groupNumber = 0;
  private RunnableQueue _taskQueue;
  private int _maxSize;
  private int _poolSize;
  
 
  /**
   * creates a pool of threads.
   * The threads will run all the time and will execute
   * the tasks specified thru the <code>execute</code> method.
   * If there are no tasks to excute, the pool of threads will
   * wait for future tasks.
   * 
   * @param poolSize  - number of threads to be created in the pool
   * @param maxSize   - maximum number of threads to be created
   *                    use a value < 1 for no maximum
   */
  public ThreadPool(int poolSize, int maxSize){
    super("THREAD_POOL"+_groupNumber++);
    // A cap of zero or less means no practical limit.
    _maxSize = maxSize > 0 ? maxSize : Integer.MAX_VALUE;// no maximum
    _taskQueue = new RunnableQueue();
    // A negative size is taken by absolute value and then clipped to the cap: ThreadPool(10, 20)
    // starts 10 threads, and ThreadPool(-5, 3) starts 3.
    _poolSize = Math.min(Math.abs(poolSize), _maxSize);
    for(int i = 0; i < _poolSize; i++ ){
      new SLPThread(this).start();
    }
  }
  
  
  /**
   * This method will run the task in one of the threads of the thread pool when available.
   */
  public void execute(Runnable task){
    // if _poolSize < _maxSize means that we can create more threads for our pool
    // and if there are no empty threads we can create a new one
    if (_poolSize < _maxSize){
      synchronized(_taskQueue){
        // A non-empty queue means no worker is free, so one extra thread is started for the task
        // about to be added.
        if (!_taskQueue.isEmpty()){
          _poolSize++;
          new SLPThread(this).start();
        }
      }
    }

    // we first do the check of the number of threads created and then Enqueue the task.
    // This will allow all the threads to start running if somehow we got to the same *time*   
    _taskQueue.enqueue(task);
  }

}
