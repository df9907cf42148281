// Stands in for the natives of com.bellavia.mtv.isdbt.Jelly, i.e. the JellyPGForM/JellyPGForL tuner
// middleware: answers from the air the Tuner receives and reports through Jelly's own callbacks, from
// worker threads as the library does (a start report comes after native_startService has returned;
// scan reports wait for the main looper).
package com.bellavia.mtv.stubs;

import android.graphics.Bitmap;

import com.bellavia.mtv.isdbt.ChannelList;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.ProgramList;
import com.bellavia.mtv.isdbt.SignalInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Answers Jelly's native calls from Tuner's shared air and tuned service, and reports through
 * Tuner.callback to Jelly's own methods by name. startScan stops any scan and service, then a
 * worker walks UHF channels 14 to 69, skipping those below the start frequency. It reports each
 * remaining one and records in Tuner.found those with quality at least LOCK and services; channel
 * 20, for example, is 473143 + 6 × 6000 = 509143. startService stops the previous service and
 * starts a receiver. It reports the start (4 when unlocked), then every 100 ms sends the time
 * every 5 s, rating changes and captions due since startCaption. startDsmcc copies the ginga
 * folder one file per 200 ms. Service and event queries give null for an empty list.
 */
@Implements(Jelly.class)
public class ShadowJelly {
    /** UHF channel 14; each next channel is 6 MHz up, to channel 69. */
    private static final int FIRST_FREQUENCY = 473143;
    private static final int TOT_PERIOD_MS = 5000;

    @RealObject
    private Jelly jelly;
    private Tuner.Worker scan;
    private Tuner.Worker service;
    private Tuner.Worker dsmcc;
    /** When the caption decoder started, or -1 while it is off. */
    private volatile long captionsSince = -1;

    @Implementation
    protected int native_init(int region) {
        return Tuner.load() ? 1 : 0;
    }

    @Implementation
    protected int native_initializeDevice() {
        if (Tuner.air == null)
            return 0;
        callback("deviceInitCallback", 1);
        return 1;
    }

    @Implementation
    protected int native_term() {
        return native_terminateDevice();
    }

    @Implementation
    protected int native_terminateDevice() {
        Tuner.halt(scan);
        native_stopService();
        return 1;
    }

    @Implementation
    protected int native_startScan(int startFrequency) {
        Tuner.halt(scan);
        native_stopService();
        Tuner.found.clear();
        scan = Tuner.start("scan", w -> scan(w, startFrequency));
        return 1;
    }

    @Implementation
    protected int native_stopScan() {
        Tuner.halt(scan);
        return 1;
    }

    @Implementation
    protected ChannelList[] native_getServiceList(int channel, int sid) {
        List<ChannelList> list = new ArrayList<>();
        if (channel == 0 && sid == 0) {
            for (int number : Tuner.found) {
                for (Air.Service s : Tuner.air.channels.get(number).services)
                    list.add(channelList(s));
            }
        } else if (Tuner.air.service(channel, sid) != null) {
            list.add(channelList(Tuner.air.service(channel, sid)));
        }
        return list.isEmpty() ? null : list.toArray(new ChannelList[0]);
    }

    @Implementation
    protected int native_startService(int channel, int sid, int nid) {
        Air.Service s = Tuner.air.service(channel, sid);
        if (s == null)
            return 0;
        native_stopService();
        Tuner.tuned = s;
        service = Tuner.start("tuner", w -> receive(w, s));
        return 1;
    }

    @Implementation
    protected int native_stopService() {
        Tuner.halt(service);
        Tuner.halt(dsmcc);
        captionsSince = -1;
        Tuner.tuned = null;
        return 1;
    }

    @Implementation
    protected int native_getSignalQualityISR() {
        Air.Service s = Tuner.tuned;
        return s == null ? 0 : s.channel.quality;
    }

    @Implementation
    protected SignalInfo native_getDetailSignalQuality() {
        Air.Service s = Tuner.tuned;
        if (s == null)
            return null;
        SignalInfo info = new SignalInfo();
        info.lock = s.channel.quality >= Tuner.LOCK ? 1 : 0;
        info.dsnr = s.channel.snr;
        info.dberinst = s.channel.ber;
        info.dperinst = s.channel.per;
        info.dagc = s.channel.agc;
        info.rssi = s.channel.rssi;
        return info;
    }

    /** Channel 255 is the tuned channel; service id -1 means all its services. */
    @Implementation
    protected ProgramList[] native_getEventList(int channel, int sid) {
        Air.Service tuned = Tuner.tuned;
        Air.Channel c = channel == 255 ? (tuned == null ? null : tuned.channel) : Tuner.air.channels.get(channel);
        List<ProgramList> list = new ArrayList<>();
        for (Air.Service s : c == null ? new ArrayList<Air.Service>() : c.services) {
            for (Air.Event e : sid == -1 || sid == s.sid ? s.events : new ArrayList<Air.Event>())
                list.add(programList(s, e));
        }
        return list.isEmpty() ? null : list.toArray(new ProgramList[0]);
    }

    @Implementation
    protected int native_startCaption(int language) {
        captionsSince = System.currentTimeMillis();
        return 1;
    }

    @Implementation
    protected int native_stopCaption() {
        captionsSince = -1;
        return 1;
    }

    @Implementation
    protected int native_startDsmcc(String savePath) {
        Air.Service s = Tuner.tuned;
        Tuner.halt(dsmcc);
        if (s != null && s.ginga != null)
            dsmcc = Tuner.start("dsmcc", w -> download(w, s, Paths.get(savePath)));
        return 1;
    }

    @Implementation
    protected int native_stopDsmcc() {
        Tuner.halt(dsmcc);
        return 1;
    }

    /** Writes the current picture, a plain image in the service's colour, as a JPEG file. */
    @Implementation
    protected int native_getFrameBuffer(String path) {
        Air.Service s = Tuner.tuned;
        if (s == null)
            return 0;
        Bitmap picture = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(s.color());
        try (OutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return 0;
        }
        return 1;
    }

    private void scan(Tuner.Worker w, int startFrequency) {
        for (int number = 14; number <= 69 && !w.halted; number++) {
            int frequency = FIRST_FREQUENCY + (number - 14) * 6000;
            Air.Channel c = Tuner.air.channels.get(number);
            boolean lock = c != null && c.quality >= Tuner.LOCK && !c.services.isEmpty();
            if (frequency < startFrequency)
                continue;
            if (lock)
                Tuner.found.add(number);
            callback("scanProgressCallback", frequency, lock ? 1 : 0);
        }
        if (!w.halted)
            callback("scanProgressCallback", 0, 0);
    }

    /** Reports the start, then the network time, EPG, parental rating and captions while tuned. */
    private void receive(Tuner.Worker w, Air.Service s) {
        boolean lock = s.channel.quality >= Tuner.LOCK;
        callback("channelStartedCallback", s.channel.number, lock ? 0 : 4);
        if (!lock || w.halted)
            return;
        if (!s.events.isEmpty())
            callback("epgUpdateCallback", 1);
        long nextTot = 0;
        int rating = -1;
        long captionsFrom = -1;
        int caption = 0;
        do {
            long now = System.currentTimeMillis();
            LocalDateTime time = Tuner.air.now();
            if (now >= nextTot) {
                callback("onTotReceivedCallback", time.getYear(), time.getMonthValue(), time.getDayOfMonth(),
                        time.getHour(), time.getMinute(), time.getSecond());
                nextTot = now + TOT_PERIOD_MS;
            }
            Air.Event onAir = s.onAir(time);
            if (onAir != null && onAir.rating != rating) {
                rating = onAir.rating;
                callback("parentalRatingCallback", rating);
            }
            long since = captionsSince;
            if (since != captionsFrom) {
                captionsFrom = since;
                caption = 0;
            }
            for (; since >= 0 && caption < s.captions.size() && now - since >= s.captions.get(caption).at; caption++) {
                int[] text = s.captions.get(caption).text.codePoints().toArray();
                callback("captionReceivedCallback", 0, 0, text.length, text);
            }
        } while (w.pause(100));
    }

    /**
     * Copies the service's application folder under the save path, a file each carousel pass
     * (200 ms), then reports its main .ncl file.
     */
    private void download(Tuner.Worker w, Air.Service s, Path savePath) {
        callback("onDsmccCallback", s.sid, null);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(s.ginga)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Path folder = savePath.resolve(s.ginga.getFileName().toString());
        Path main = null;
        for (int i = 0; i < files.size() && w.pause(200); i++) {
            Path copy = folder.resolve(s.ginga.relativize(files.get(i)).toString());
            try {
                Files.createDirectories(copy.getParent());
                Files.copy(files.get(i), copy, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String name = copy.getFileName().toString();
            if (name.endsWith(".ncl") && (main == null || name.equals("main.ncl")))
                main = copy;
            callback("onDsmccProgressCallback", 100 * (i + 1) / files.size());
        }
        if (main != null && !w.halted)
            callback("onDsmccCallback", s.sid, main.toString());
    }

    private void callback(String name, Object... args) {
        Tuner.callback(Jelly.class, jelly, name, args);
    }

    private static ChannelList channelList(Air.Service s) {
        ChannelList c = new ChannelList();
        c.serviceType = s.type;
        c.atvStandard = -1;
        c.channelNumber = s.channel.number;
        c.networkID = s.nid;
        c.transportStreamID = s.tsid;
        c.serviceID = s.sid;
        c.serviceName = s.name;
        c.remoteControlKeyId = s.rc;
        return c;
    }

    private static ProgramList programList(Air.Service s, Air.Event e) {
        ProgramList p = new ProgramList();
        p.channelNumber = s.channel.number;
        p.networkID = s.nid;
        p.transportStreamID = s.tsid;
        p.serviceID = s.sid;
        p.eventID = e.id;
        p.startTimeYear = e.start.getYear();
        p.startTimeMonth = e.start.getMonthValue();
        p.startTimeDay = e.start.getDayOfMonth();
        p.startTimeHour = e.start.getHour();
        p.startTimeMinute = e.start.getMinute();
        p.startTimeSecond = e.start.getSecond();
        p.durationHour = (int) e.duration.toHours();
        p.durationMinute = e.duration.toMinutesPart();
        p.durationSecond = e.duration.toSecondsPart();
        p.parentalRating = e.rating;
        p.eventName = e.name;
        p.eventDescription = e.about;
        return p;
    }
}
