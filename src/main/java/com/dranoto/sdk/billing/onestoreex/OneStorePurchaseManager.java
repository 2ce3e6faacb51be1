/*
 * Drives OneStore billing for the SDK. purchase starts OneStoreExActivity, which later calls
 * onPurchaseResult on this same shared instance; queries for unconsumed purchases and consumption
 * are plain server requests with no UI. Each operation stores its caller's callback in a field and
 * delivers its result through the matching on*Result method, which lets the base class handle the
 * result first. Only one callback per operation is held, so a new call replaces the previous
 * caller's callback.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.OneExConsume;
import com.dranoto.sdk.network.vo.OneExQueryConsume;
import com.dranoto.sdk.util.AppSession;

/**
 * 원스토어를 이용한 인앱결제 처리 객체
 * <br>
 * <br>구매처리는 {@link PurchaseManager#purchase(Activity, String, String, String, BillingCallback)} 메소드를 이용하도록 한다.
 * <br>해당 메소드를 이용한 구매처리 시 {@link OneStoreExActivity}와 연계되어 동작 처리된다.
 * <br>
 * <br>미처리 구매건 조회와 소비처리는 서버 요청을 통해 처리된다.
 */
public final class OneStorePurchaseManager extends PurchaseManager {

  /**
   * The latest callback for each operation type; none is ever cleared, so a later result reaches
   * whoever called last.
   */
  private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
  private BillingCallback<BillingCallback.QueryResult> queryCallback;
  private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

  /**
   * 대상 상품에 대한 구매처리를 요청하는 함수
   *
   * @param activity           구매 화면 실행을 위한 Activity
   * @param productId          구매 상품에 대한 상품ID 입력
   * @param developerPayload   개발자 구매처리 payload 문자열 입력
   * @param userId             채널 값
   * @param callback           BillingCallback&lt;PurchaseResult&gt; 객체를 구현하여 전달한다.
   */
  @Override
  public void purchase(Activity activity,
                       @NonNull String productId,
                       @NonNull String developerPayload,
                       @NonNull String userId,
                       BillingCallback<BillingCallback.PurchaseResult> callback)
  {
    super.purchase(activity, productId, developerPayload, userId, callback);
    // Stored before the activity starts, because the activity reports back asynchronously through
    // onPurchaseResult.
    this.purchaseCallback = callback;

    Intent intent = OneStoreExActivity.createIntent(activity, productId, developerPayload, userId);
    activity.startActivity(intent);
  }

  /**
   * 구매 처리 결과를 전달하는 결과 함수.
   *
   * @param result 구매 결과
   */
  @Override
  protected void onPurchaseResult(BillingCallback.PurchaseResult result) {
    // Base handling runs first; the result is forwarded only if a callback was registered.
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

    // Outcomes: 1001 when the server answers with an error (its code and message joined by a
    // colon), and 1002 when the request itself fails.
    new OneExQueryConsume().send(new Request.OnRequestListener<OneExQueryConsume>() {
      @Override
      public void onResponse(OneExQueryConsume request) {
        BillingCallback.QueryResult queryResult;
        if (request.isSuccess()) {
          // A null or zero-length result means nothing is pending and yields a QueryResult with a
          // null payload. Otherwise the result is wrapped with the user key into a receipt JSON
          // tagged onestore, and any exception there becomes code 20.
          if (request.getResult() != null && request.getResult().length() != 0) {
            try {
              String payload = buildReceiptJson("onestore", request.getResult(), AppSession.getUserKeyInfo().getUserKey());
              queryResult = new BillingCallback.QueryResult(payload);
            } catch (Exception e) {
              queryResult = new BillingCallback.QueryResult(20, "Parsing error : query result data");
            }
          } else {
            queryResult = new BillingCallback.QueryResult(null);
          }
        } else {
          queryResult = new BillingCallback.QueryResult(1001, request.getErrorCode() + ":" + request.getErrorMessage());
        }
        onQueryResult(queryResult);
      }

      @Override
      public void onFailure(OneExQueryConsume request) {
        onQueryResult(new BillingCallback.QueryResult(1002, request.getErrorMessage()));
      }
    });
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
   * @param activity  Android Activity
   * @param productId 소비대상 상품코드
   * @param orderId   소비대상 구매의 orderID 값
   * @param callback  결과 처리 Callback. BillingCallback&lt;ConsumeResult&gt;를 구현하여 입력한다.
   */
  @Override
  public void consume(Activity activity,
                      @NonNull String productId,
                      @NonNull String orderId,
                      BillingCallback<BillingCallback.ConsumeResult> callback)
  {
    super.consume(activity, productId, orderId, callback);
    // Wraps the single product/order pair in a ConsumableReceipt and delegates to the receipt
    // overload, so both paths share one request and callback flow.
    ConsumableReceipt receipt = new ConsumableReceipt(productId, orderId);
    consume(activity, receipt, callback);
  }

  /**
   * 미처리 구매ID 지정하여 소비처리
   *
   * @param activity Android Activity
   * @param receipt 소비처리 구매리스트
   * @param callback 결과 처리 Callback. BillingCallback&lt;ConsumeResult&gt;를 구현하여 입력한다.
   */
  @Override
  public void consume(Activity activity,
                      @NonNull ConsumableReceipt receipt,
                      BillingCallback<BillingCallback.ConsumeResult> callback)
  {
    super.consume(activity, receipt, callback);
    this.consumeCallback = callback;

    // An empty receipt fails with code 2 without contacting the server; the callback was stored
    // first, so it still receives that result.
    if (receipt.isEmpty()) {
      onConsumeResult(new BillingCallback.ConsumeResult(2, "Parameter is null"));
      return;
    }
    new OneExConsume(receipt.toJSONArray()).send(new Request.OnRequestListener<OneExConsume>() {
      @Override
      public void onResponse(OneExConsume request) {
        BillingCallback.ConsumeResult consumeResult;
        if (request.isSuccess()) {
          // On success, the request's result goes into the ConsumeResult unchanged.
          consumeResult = new BillingCallback.ConsumeResult(request.getResult());
        } else {
          consumeResult = new BillingCallback.ConsumeResult(1001, request.getErrorCode() + ":" + request.getErrorMessage());
        }
        onConsumeResult(consumeResult);
      }

      @Override
      public void onFailure(OneExConsume request) {
        onConsumeResult(new BillingCallback.ConsumeResult(1002, request.getErrorMessage()));
      }
    });
  }

  /**
   * 소비 처리 결과를 전달하는 결과 함수.
   *
   * @param result 소비 결과
   */
  @Override
  protected void onConsumeResult(final BillingCallback.ConsumeResult result) {
    super.onConsumeResult(result);

    // Base handling runs first, then the stored callback, if any, receives the result.
    if(consumeCallback != null) {
      consumeCallback.onResult(result);
    }
  }
}
