package co.melvetro.ot.utilities;

public class EnvironmentChecker
{
	private final boolean match;

	public EnvironmentChecker(String environment)
	{
		// Ensure that environment ends with a dot to avoid false positives
		if (!environment.endsWith("."))
			environment = environment + ".";
		boolean match = false;

		// Scans the stacks of all live threads once, at construction; the result is fixed for the
		// lifetime of this object.
		for (StackTraceElement[] stes : Thread.getAllStackTraces().values())
			for (StackTraceElement ste : stes)
				if (ste.getClassName().startsWith(environment))
				{
					match = true;
					// This only leaves the inner loop, so later threads are still scanned, but the
					// result cannot change back to false.
					break;
				}

		this.match = match;
	}

	public boolean isMatch()
	{
		return match;
	}
}
