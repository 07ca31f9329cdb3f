package pl.bramevex.myconf.common.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {

    private static String sign(String json) throws Exception {
        byte[] key = Files.readAllBytes(Paths.get("stubs/server/private_key.der"));
        PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(pk);
        sig.update(json.getBytes("UTF-8"));
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP) + ";" + json;
    }

    @Test
    public void signatureOfTheServerIsCheckedAgainstTheAssetKey() throws Exception {
        String signed = sign("{\"tCongresses\":[{\"id\":1,\"name\":\"efa\"}]}");
        assertTrue(HttpConnector.verifySignature(RuntimeEnvironment.getApplication(), signed));
        assertFalse(HttpConnector.verifySignature(RuntimeEnvironment.getApplication(), signed.replace("efa", "efb")));
        assertFalse(HttpConnector.verifySignature(RuntimeEnvironment.getApplication(), "unsigned"));
    }
}
