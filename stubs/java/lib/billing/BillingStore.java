package lib.billing;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid:
 * only a test's own call to setPaid marks a product paid.
 */
public class BillingStore {
  public static final int REQUEST_CODE = 10001;
  private final Set<String> paid = new HashSet<>();
  private boolean disposed;

  public synchronized boolean isPaid(String productId) {
    return !disposed && paid.contains(productId);
  }

  // Buying is not possible here: the answer is whether the product was paid before.
  public boolean purchase(String productId) {
    return isPaid(productId);
  }

  public synchronized void setPaid(String productId, boolean isPaid) {
    if (isPaid) paid.add(productId);
    else paid.remove(productId);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return requestCode == REQUEST_CODE;
  }

  public synchronized void dispose() {
    disposed = true;
  }
}
