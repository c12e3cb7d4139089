/*
 * Plain checks under the Robolectric runner that use neither Backend nor the app's screens. They
 * cover version comparison in UpdateVersion, RSA signing of payment orders with the key pair from
 * the stub data file, and AppContext's getters before start-up data is loaded.
 */
package com.dalsaza.caipiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.UpdateVersion;
import com.dalsaza.caipiao.pay.PayConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: which version asks for an update (this app is 1.0), the merchant
 * signature on an order, and the start-up data read before it has arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void onlyANewerVersionAsksForAnUpdate() {
		Context app = RuntimeEnvironment.getApplication();
		// Both 1.0.1 and 1.10 count as newer; the same version and an older one do not.
		assertTrue(new UpdateVersion(app, "1.0.1", "", "").isNeedUpdate());
		assertTrue(new UpdateVersion(app, "1.10", "", "").isNeedUpdate());
		assertFalse(new UpdateVersion(app, "1.0", "", "").isNeedUpdate());
		assertFalse(new UpdateVersion(app, "0.9.9", "", "").isNeedUpdate());
	}

	@Test
	public void ordersAreSignedWithTheMerchantKeyAndNumberedAfresh() throws Exception {
		JSONObject pay = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")),
				StandardCharsets.UTF_8)).getJSONObject("pay");
		// The private key from the server's stub data is installed before the order is built.
		PayConfig.RSA_PRIVATE = pay.getString("rsapirvate");
		String order = PayConfig.getOrderInfo("购买产品", "购买点数-10元", "10");
		// SHA1withRSA over the order's UTF-8 bytes, checked with the matching public key.
		Signature check = Signature.getInstance("SHA1WithRSA");
		check.initVerify(KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pay.getString("rsapublic")))));
		check.update(order.getBytes(StandardCharsets.UTF_8));
		assertTrue(check.verify(Base64.getDecoder().decode(PayConfig.sign(order))));
		// A second order with the same fields must differ.
		assertNotEquals(order, PayConfig.getOrderInfo("购买产品", "购买点数-10元", "10"));
	}

	@Test
	public void startUpDataReadsEmptyBeforeItArrives() {
		// Null arrays mean the data has not loaded; the getters must then give an empty list and
		// an empty string.
		AppContext.IMAGE_ARRAY = null;
		AppContext.COMMENT_ARRAY = null;
		assertTrue(AppContext.getImageList("FLASH").isEmpty());
		assertEquals("", AppContext.getComment("HELP"));
	}
}
