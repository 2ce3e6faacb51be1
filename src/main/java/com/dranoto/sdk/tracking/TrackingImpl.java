/*
 * Keeps a channel presence alive with repeating heartbeat requests and reports level increases,
 * all through one Handler. Message 0 sends the InTheChannel request, and each successful reply
 * schedules the next message 0 from the interval it returns. Message 1 sends the highest pending
 * level. startChannel registers for app state changes and sends a heartbeat at once; pause removes
 * queued heartbeats, and resume reschedules one from the last stored interval. levelUp is ignored
 * until startChannel has created the handler.
 */
package com.dranoto.sdk.tracking;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.InTheChannel;
import com.dranoto.sdk.network.vo.LeaveChannel;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.util.AppInitializer;
import com.dranoto.sdk.util.Logger;

import java.util.Random;

import org.json.JSONException;

public final class TrackingImpl implements AppInitializer.AppStateListener {
    private ChannelHandler handler;

    TrackingImpl() {
    }

    @Override
    public void onAppResume() {
        if (handler != null) {
            handler.rescheduleHeartbeat();
        }
    }

    @Override
    public void onAppPause() {
        if (handler != null) {
            handler.cancelHeartbeat();
        }
    }


    void startChannel(String channelId) {
        // The listener is registered on every call, while the handler is created only once and
        // later calls just swap the channel id.
        AppInitializer.getInstance(PangApplication.getApplication()).registerAppStateListener(this);
        if (handler == null) {
            // Handler's no-argument constructor binds to the Looper of the current thread, so the
            // first startChannel must run on a thread that has one, and all messages are handled
            // there.
            handler = new ChannelHandler(channelId);
        } else {
            handler.updateChannel(channelId);
        }
        // Clearing queued heartbeats first keeps a restart from running two heartbeat chains side
        // by side.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    void leaveChannel() {
        if (handler != null) {
            // Only heartbeats stop here, and with no interval left a resume schedules none. A
            // queued level report still runs, and LeaveChannel is sent even if no channel was ever
            // started.
            handler.removeMessages(0);
            handler.delaySeconds = 0;
        }
        new LeaveChannel().send(null);
        Logger.debug("TrackingImp", "leave channel");
    }

    void levelUp(int level) {
        if (handler == null) {
            // 채널 시작 없이 레벨업 불가능.
            Logger.debug("TrackingImp", "ignore level up, enterChannel was not called.");
            return;
        }
        handler.scheduleLevelReport(level);
    }

    private static final class ChannelHandler extends Handler {
        private InTheChannel channelData;
        // heart 전송 주기 최대 3분에서 7분 정도 범위.
        private int randomIntervalSeconds;
        private int delaySeconds;
        private Request.OnRequestListener<InTheChannel> channelListener;

        private int pendingLevel;
        private int reportedLevel;
        private long lastScheduleTime;

        private ChannelHandler(String channelId) {
            // nextInt(240) gives 0 to 239, so the fallback interval is 180 to 419 seconds, fixed
            // for the life of the handler.
            randomIntervalSeconds = new Random().nextInt(240) + 180;
            channelData = new InTheChannel(channelId);
            channelListener = new Request.OnRequestListener<InTheChannel>() {
                @Override
                public void onResponse(InTheChannel request) {
                    // Only a successful reply schedules the next heartbeat, so after an
                    // unsuccessful reply or a failure none is queued until resume or startChannel.
                    if (request.isSuccess()) {
                        scheduleHeartbeat(request.getResponse().getInterval());
                    }
                }

                @Override
                public void onFailure(InTheChannel request) {
                    // not used.
                }
            };
        }

        private void updateChannel(String channelId) {
            channelData.setChannelId(channelId);
        }

        // -1이면 임의의 주기를 사용한다.
        private void scheduleHeartbeat(int interval) {
            // delaySeconds keeps the server value even when nothing is scheduled, so a reply of 0
            // also stops rescheduling on resume, and level reports then go out with no delay.
            delaySeconds = interval;
            if (interval > 0) {
                // For example, an interval of 60 queues the next heartbeat 60000 ms later.
                sendMessageDelayed(obtainMessage(0), interval * 1000);
            } else if (interval == -1) {
                sendMessageDelayed(obtainMessage(0), randomIntervalSeconds * 1000);
            }
        }

        private void scheduleLevelReport(int pendingLevel) {
            this.pendingLevel = pendingLevel;
            long delayMs = 0;
            if (delaySeconds > 0) {
                // A level report waits a third of the heartbeat interval, so 300 s gives 100000
                // ms, less the time since the last report was scheduled. Before any reply
                // delaySeconds is 0 and the report goes out at once.
                delayMs = delaySeconds * 1000 / 3;
            } else if (delaySeconds == -1) {
                delayMs = randomIntervalSeconds * 1000 / 3;
            }

            Message msg = obtainMessage(1);
            long scheduleTime = SystemClock.uptimeMillis();
            // The time since the previous scheduling is subtracted. With a 300 s interval and a
            // report scheduled 40 s ago, the delay is 100000 - 40000 = 60000 ms. lastScheduleTime
            // starts at 0, so the first delay loses the whole uptime and normally clamps to 0.
            delayMs -= (scheduleTime - lastScheduleTime);
            lastScheduleTime = scheduleTime;

            delayMs = (delayMs >= 0) ? delayMs : 0;
            sendMessageDelayed(msg, delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // send heart beat.
                    channelData.send(channelListener);
                    break;
                case 1:
                    // Several level-ups in a row each queue a message 1 but overwrite
                    // pendingLevel, so the first one to run sends the latest level and
                    // removeMessages(1) drops the rest. A level not above the last reported one is
                    // never sent.
                    if (pendingLevel > reportedLevel) {
                        try {
                            new UserData("{\"level\":" + pendingLevel + "}").send(null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Returning here skips the removal below and keeps pendingLevel, so
                            // any other queued report tries that level again.
                            return;
                        }
                        reportedLevel = pendingLevel;
                        pendingLevel = 0;
                    }
                    removeMessages(1);
                    break;
            }
        }

        private void cancelHeartbeat() {
            removeMessages(0);
        }

        private void rescheduleHeartbeat() {
            scheduleHeartbeat(delaySeconds);
        }
    }
}
