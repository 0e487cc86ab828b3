package com.obdevel.dev.util.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 并行执行器
 */
public class ParallelExecutor {

	/**
	 * 任务工作者接口
	 */
	public interface TaskWorker {
		
		/**
		 * 执行内容
		 * @return
		 * @throws Exception
		 */
		public Object work() throws Exception;
	}
	
	private ExecutorService executor;
	
	private CompletionService<Object> completionService;
	
	/**
	 * 默认构造方法,线程数:处理器数量*2
	 */
	public ParallelExecutor(){
		int processors = Runtime.getRuntime().availableProcessors();
		// For example, 4 processors give a pool of 8 threads.
		this.executor = Executors.newFixedThreadPool(processors * 2);
		this.completionService = new ExecutorCompletionService<Object>(executor);
	}
	
	public ParallelExecutor(ExecutorService executor){
		this.executor = executor;
		this.completionService = new ExecutorCompletionService<Object>(executor);
	}
	
	/**
	 * 执行循环方法
	 * @param workers
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public Object[] execute(final TaskWorker ... workers) throws InterruptedException, ExecutionException{
		// A shut-down executor yields null rather than an array, so callers must check for it.
		if(this.executor.isShutdown()){
			return null;
		}
		// Futures are kept by index, so results come back in the order of the workers, not in
		// completion order.
		Future<Object>[] fs = new Future[workers.length];
		for(int i=0; i<workers.length; i++){
			
			final TaskWorker worker = workers[i];
			// Submitted to the executor itself: results are read through fs, and a completion
			// service would queue every finished future for a take that never comes.
			fs[i] = this.executor.submit(new Callable<Object>(){
				@Override
				public Object call() throws Exception{
					return worker.work();
				}
			});
		}
		Object[] resultArr = new Object[workers.length];
		for(int i = 0 ;i<workers.length; i++){
			// get blocks until each task ends; the first failing task throws ExecutionException,
			// and the remaining tasks keep running.
			resultArr[i] = fs[i].get();
		}
		return resultArr;
	}
	
	/**
	 * Submitted tasks still finish; without this call the default pool's threads stay alive.
	 */
	public void shutdown(){
		this.executor.shutdown();
	}
	
}
