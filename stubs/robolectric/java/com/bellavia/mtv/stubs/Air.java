// Stands in for the broadcast signal itself: reads the plain-text "air" file a user writes (format in
// README.md, "The air file") into channels, services, EPG events and captions, and keeps the network
// clock it describes.
package com.bellavia.mtv.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the air file line by line into a TreeMap of channels keyed by number, each holding
 * services with their EPG events and timed captions. Each line is split into bare words and
 * key=value pairs, where a value may be quoted, and the line is cut at a word starting with "#".
 * Its first word picks the statement; service lines attach to the latest channel, and event and
 * caption lines to the latest service. Any parse failure is rethrown with the file, line number
 * and text. A dur of "1:30" becomes "1:30:0", that is 1 h 30 min, and service(channel, -1) gives
 * the channel's first service.
 */
final class Air {
    static final class Channel {
        int number;
        int quality;
        double snr;
        double ber;
        double per;
        int agc;
        double rssi;
        final List<Service> services = new ArrayList<>();
    }

    static final class Service {
        Channel channel;
        int nid;
        int tsid;
        int sid;
        int rc;
        int type;
        int kbps;
        int width;
        int height;
        String name;
        Path ginga;
        final List<Event> events = new ArrayList<>();
        final List<Caption> captions = new ArrayList<>();

        Event onAir(LocalDateTime time) {
            for (Event e : events) {
                if (!time.isBefore(e.start) && time.isBefore(e.start.plus(e.duration)))
                    return e;
            }
            return null;
        }

        /** The colour of the service's picture, made from its service id. */
        int color() {
            return 0xff000000 | ((int) (sid * 2654435761L >>> 8) & 0xffffff);
        }
    }

    static final class Event {
        int id;
        int rating;
        LocalDateTime start;
        Duration duration;
        String name;
        String about;
    }

    static final class Caption {
        long at;
        String text;
    }

    private static final Pattern TOKEN = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S+))|(\\S+)");

    final Path file;
    final Map<Integer, Channel> channels = new TreeMap<>();
    private LocalDateTime tot;
    private double speed = 1;
    private final long loadedAt = System.currentTimeMillis();

    private Air(Path file) {
        this.file = file;
    }

    /** The network time: the tot line's time, advancing at its speed from the moment the file was read. */
    LocalDateTime now() {
        if (tot == null)
            return LocalDateTime.now();
        return tot.plusNanos((long) ((System.currentTimeMillis() - loadedAt) * speed * 1e6));
    }

    Service service(int channel, int sid) {
        Channel c = channels.get(channel);
        for (Service s : c == null ? new ArrayList<Service>() : c.services) {
            if (s.sid == sid || sid == -1)
                return s;
        }
        return null;
    }

    static Air read(Path file) throws IOException {
        Air air = new Air(file);
        Channel channel = null;
        Service service = null;
        int number = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            number++;
            List<String> words = new ArrayList<>();
            Map<String, String> values = new HashMap<>();
            Matcher m = TOKEN.matcher(line);
            while (m.find() && !line.startsWith("#", m.start())) {
                if (m.group(4) != null)
                    words.add(m.group(4));
                else
                    values.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
            if (words.isEmpty())
                continue;
            try {
                switch (words.get(0)) {
                    case "tot":
                        air.tot = LocalDateTime.parse(words.get(1));
                        air.speed = Double.parseDouble(values.getOrDefault("speed", "1"));
                        break;
                    case "channel":
                        channel = new Channel();
                        channel.number = number(words.get(1));
                        channel.quality = number(values.getOrDefault("quality", "0"));
                        channel.snr = Double.parseDouble(values.getOrDefault("snr", "0"));
                        channel.ber = Double.parseDouble(values.getOrDefault("ber", "0"));
                        channel.per = Double.parseDouble(values.getOrDefault("per", "0"));
                        channel.agc = number(values.getOrDefault("agc", "0"));
                        channel.rssi = Double.parseDouble(values.getOrDefault("rssi", "0"));
                        air.channels.put(channel.number, channel);
                        service = null;
                        break;
                    case "service":
                        service = new Service();
                        service.channel = channel;
                        service.nid = number(values.getOrDefault("nid", "0"));
                        service.tsid = number(values.getOrDefault("tsid", "0"));
                        service.sid = number(values.get("sid"));
                        service.rc = number(values.getOrDefault("rc", "0"));
                        service.type = number(values.getOrDefault("type", "3"));
                        service.kbps = number(values.getOrDefault("bitrate", "416"));
                        String[] video = values.getOrDefault("video", "320x240").split("x");
                        service.width = number(video[0]);
                        service.height = number(video[1]);
                        service.name = values.getOrDefault("name", "");
                        if (values.containsKey("ginga"))
                            service.ginga = file.toAbsolutePath().getParent().resolve(values.get("ginga"));
                        channel.services.add(service);
                        break;
                    case "event":
                        Event event = new Event();
                        event.id = number(values.getOrDefault("id", "0"));
                        event.rating = number(values.getOrDefault("rating", "0"));
                        event.start = LocalDateTime.parse(values.get("start"));
                        String[] hms = (values.get("dur") + ":0").split(":");
                        event.duration = Duration.ofHours(number(hms[0])).plusMinutes(number(hms[1]))
                                .plusSeconds(number(hms[2]));
                        event.name = values.getOrDefault("name", "");
                        event.about = values.getOrDefault("about", "");
                        service.events.add(event);
                        break;
                    case "caption":
                        Caption caption = new Caption();
                        caption.at = (long) (Double.parseDouble(values.get("at")) * 1000);
                        caption.text = values.get("text");
                        service.captions.add(caption);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown statement " + words.get(0));
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + number + ": " + line.trim() + " (" + e + ")", e);
            }
        }
        return air;
    }

    private static int number(String text) {
        return text.startsWith("0x") ? Integer.parseInt(text.substring(2), 16) : Integer.parseInt(text);
    }
}
