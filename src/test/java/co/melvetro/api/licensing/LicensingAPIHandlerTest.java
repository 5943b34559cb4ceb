package co.melvetro.api.licensing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import co.melvetro.api.StandIn;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensingAPIHandlerTest {
	/** The stand-in server cannot verify purchases: a licence query is refused. */
	@Test
	public void queryIsRefused() throws Exception {
		Context context = StandIn.start();
		List<String> answers = new ArrayList<>();
		CountDownLatch latch = new CountDownLatch(1);
		new LicensingAPIHandler().queryAPI(context, StandIn.USER, "pro", new OnAPIQueryFinishedListener() {
			@Override public void onAPIQueryFinished(Context c, boolean tester, APIProductItem[] products) { answers.add("products"); latch.countDown(); }
			@Override public void onFailure(Context c) { answers.add("refused"); latch.countDown(); }
		});
		StandIn.await(latch);
		assertEquals(List.of("refused"), answers);
	}
}
