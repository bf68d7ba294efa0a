/*
 * Keeps download task ids and one progress value for each in two parallel lists, where a task's
 * index in tasks is also its index in progresses. addTask accepts a new id only while the list is
 * empty, so at most one task is tracked at a time. Removal and updates look up that index by id.
 */
package com.zenderen.activity;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
	
	List<String> tasks;
	
	List<Integer> progresses;
	
	public TaskManager() {
		if ( tasks == null ) {
			tasks = new ArrayList<String>();
		}
		if ( progresses == null ) {
			progresses = new ArrayList<Integer>();
		}
	}
	
	public List<String> getTasks() {
		return tasks;
	}
	
	public void setTasks(List<String> tasks) {
		this.tasks = tasks;
	}
	
	public List<Integer> getProgresses() {
		return progresses;
	}

	public void setProgresses(List<Integer> progresses) {
		this.progresses = progresses;
	}

	// taskId 与一个下载任务关联
	public void addTask(String taskId) {
		// A duplicate id, or any id while another task is tracked, is ignored without notice.
		if ( !(getTasks().contains(taskId)) && getTasks().size()<1 ) { //同一时间请保证只下一个
			getTasks().add(taskId);
			getProgresses().add(0);  // 初始进度为0
		}
	}
	
	public void removeTask(String taskId) {
		if ( getTasks().contains(taskId) ) {
			int index = getTasks().indexOf(taskId);
			getTasks().remove(index);
			getProgresses().remove(index);
		}
	}
	
	public void updateProgressById(String taskId, int progress) {
		if ( getTasks().contains(taskId) ) {
			int index = getTasks().indexOf(taskId);
			getProgresses().set(index, progress);
		}
	}
	
	/**
	 * An unknown id gives 0, the same value as a task that was just added.
	 */
	public int getProgressByid(String taskId) {
		int index = 0;
		if ( getTasks().contains(taskId) ) {
			int idx = getTasks().indexOf(taskId);
			index = progresses.get(idx);
		}
		return index;
	}
}
