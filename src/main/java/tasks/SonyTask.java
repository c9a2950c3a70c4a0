package tasks;

import base.BaseTask;

public final class SonyTask extends BaseTask {

	// Both constructors always throw a NullPointerException.
	public SonyTask() {
		throw null;
	}

	public SonyTask(int i) {
		super();
		throw null;
	}
}
