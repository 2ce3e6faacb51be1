/*
 * Google Play billing entry point for the SDK. Each public operation stores its callback and
 * starts GooglePurchaseActivity with the matching create*Intent. The activity later reports back
 * through onPurchaseResult, onQueryResult or onConsumeResult on this same shared instance. Those
 * methods run the base class handling first and then forward the result to the stored callback, if
 * any.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;

/**
 * 구글 플레이스토어를 이용한 인앱결제 처리 객체
 * <br>
 * <br>구매, 미처리 구매건 조회, 소비처리는 {@link GooglePurchaseActivity}와 연계되어 동작 처리된다.
 * <br>단일 특정 Receipt만을 대상으로 소비처리하기 위해서는 메소드 호출시 productID와 orderID를 입력하여 요청한다.
 */
public final class GooglePurchaseManager extends PurchaseManager {

  /**
   * One pending callback per operation type; starting the same operation again replaces the
   * earlier caller's callback.
   */
  private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
  private BillingCallback<BillingCallback.QueryResult> queryCallback;
  private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

  /**
   * 대상 상품에 대한 구매처리를 요청하는 함수
   *
   * @param context          구매 화면 실행을 위한 Activity
   * @param productId        구매 상품에 대한 상품ID 입력
   * @param payload          개발자 구매처리 payload 문자열 입력
   * @param userId           채널 값
   * @param callback         BillingCallback&lt;PurchaseResult&gt; 객체를 구현하여 전달한다.
   */
  @Override
  public void purchase(Activity context,
                       @NonNull String productId,
                       @NonNull String payload,
                       @NonNull String userId,
                       BillingCallback<BillingCallback.PurchaseResult> callback)
  {
    super.purchase(context, productId, payload, userId, callback);

    // The callback must be stored before startActivity, since the activity reports asynchronously
    // through onPurchaseResult.
    this.purchaseCallback = callback;
    Intent intent = GooglePurchaseActivity.createPurchaseIntent(context, productId, payload, userId);
    context.startActivity(intent);
  }

  /**
   * 구매 처리 결과를 전달하는 결과 함수.
   *
   * @param result 구매 결과
   */
  @Override
  protected void onPurchaseResult(BillingCallback.PurchaseResult result) {
    super.onPurchaseResult(result);

    if (purchaseCallback != null) {
      purchaseCallback.onResult(result);
    }
  }

  /**
   * 계정에 등록된 미처리된 구매건을 조회하는 함수.
   *
   * @param activity Android Activity
   * @param callback 결과 처리 Callback. BillingCallback&lt;QueryResult&gt;를 구현하여 입력한다.
   */
  @Override
  public void queryConsumable(Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
    super.queryConsumable(activity, callback);
    this.queryCallback = callback;

    // A query needs no extras beyond the mode; the activity reads the purchases from the Play
    // inventory.
    Intent intent = GooglePurchaseActivity.createQueryIntent(activity);
    activity.startActivity(intent);
  }

  /**
   * 미처리 구매 조회 처리 결과를 전달하는 결과 함수.
   *
   * @param result 조회 결과
   */
  @Override
  protected void onQueryResult(final BillingCallback.QueryResult result) {
    super.onQueryResult(result);

    if (queryCallback != null) {
      queryCallback.onResult(result);
    }
  }

  /**
   * 미처리 구매ID 지정하여 소비처리
   *
   * @param context   Android Activity
   * @param productId 소비대상 상품코드
   * @param orderId   소비대상 구매의 orderID 값
   * @param callback  결과 처리 Callback. BillingCallback&lt;ConsumeResult&gt;를 구현하여 입력한다.
   */
  @Override
  public void consume(@NonNull Activity context,
               @NonNull String productId,
               @NonNull String orderId,
               BillingCallback<BillingCallback.ConsumeResult> callback)
  {
    super.consume(context, productId, orderId, callback);
    // Wraps the product/order pair in a ConsumableReceipt and uses the receipt overload, so a
    // single purchase is consumed the same way as a list.
    ConsumableReceipt receipt = new ConsumableReceipt(productId, orderId);
    consume(context, receipt, callback);
  }

  /**
   * 미처리 구매ID 지정하여 소비처리
   *
   * @param context     Android Activity
   * @param receipt     소비처리 구매리스트
   * @param callback    결과 처리 Callback. BillingCallback&lt;ConsumeResult&gt;를 구현하여 입력한다.
   */
  @Override
  public void consume(@NonNull Activity context,
                      @NonNull ConsumableReceipt receipt,
                      BillingCallback<BillingCallback.ConsumeResult> callback)
  {
    super.consume(context, receipt, callback);

    this.consumeCallback = callback;
    // The activity rejects an empty receipt with code 2. It reports code 12 when no entry matches
    // an owned purchase by both product id and order id.
    Intent intent = GooglePurchaseActivity.createConsumeIntent(context, receipt);
    context.startActivity(intent);
  }

  /**
   * 소비 처리 결과를 전달하는 결과 함수.
   *
   * @param result 소비 결과
   */
  @Override
  protected void onConsumeResult(final BillingCallback.ConsumeResult result) {
    super.onConsumeResult(result);

    // Forwarded only when a consume callback was registered.
    if (consumeCallback != null) {
      consumeCallback.onResult(result);
    }
  }

}
