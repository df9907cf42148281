// Stands in for the natives of com.bellavia.mtv.ginga.GingaNcl, i.e. the GingaPlayer library: a plain
// NCL presenter, no NCL engine. NclInit reads the document (regions, descriptors with their params,
// media, ports, links) and asks for the orientation; Start presents the port media through GingaNcl's
// own callbacks, on the player's "ginga" thread as the library does: images and text at their regions,
// the TV video (src sbtvd-ts://...) as the video region, an audio clip, a TCP connection
// (src tcp://host:port) and an SMS (src sms:number?body=text). A key from the remote starts and stops
// the media of the links that select it (onSelection with a keyCode param) while their media occur;
// BACK, the exit key, or stopping the body ends the application (nclPlayerTerminateCallback).
package com.bellavia.mtv.stubs;

import android.view.MotionEvent;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Implements(className = "com.bellavia.mtv.ginga.GingaNcl")
public class ShadowGingaNcl {
    /** NCL key names by the remote's key codes (ViewGinga): 1..10 are the digits 0..9. */
    private static final Map<Integer, String> KEYS = new HashMap<>();
    private static final String EXIT = "BACK";
    private static final int LANDSCAPE = 2;

    static {
        for (int digit = 0; digit <= 9; digit++)
            KEYS.put(digit + 1, Integer.toString(digit));
        String[] arrows = {"CURSOR_DOWN", "CURSOR_LEFT", "CURSOR_RIGHT", "CURSOR_UP"};
        for (int i = 0; i < arrows.length; i++)
            KEYS.put(42 + i, arrows[i]);
        String[] keys = {"ENTER", "RED", "GREEN", "YELLOW", "BLUE", EXIT};
        for (int i = 0; i < keys.length; i++)
            KEYS.put(50 + i, keys[i]);
    }

    @RealObject
    private Object ncl;
    private Element document;
    private Path folder;
    private int width;
    private int height;
    /** Ids of the media that occur, in the order they started. */
    private final Set<String> occurring = new LinkedHashSet<>();
    private final Map<String, Object> audioPlayers = new HashMap<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private Tuner.Worker ginga;

    @Implementation
    protected int NclInit(String filePath) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(filePath).getDocumentElement();
        } catch (Exception e) {
            return -1;
        }
        if (!document.getTagName().equals("ncl"))
            return -1;
        folder = Paths.get(filePath).getParent();
        ginga = Tuner.start("ginga", this::run);
        tasks.add(() -> callback("recommendOrientationCallback", LANDSCAPE));
        return 0;
    }

    @Implementation
    protected int Start(int width, int height, int orientation) {
        List<Element> ports = elements(document, "port");
        if (ports.isEmpty())
            return -1;
        this.width = width;
        this.height = height;
        tasks.add(() -> {
            // GingaNcl sets up its side (state, TCP client) when Start has returned.
            while (!callback("getState").equals(1)) {
                if (!ginga.pause(10))
                    return;
            }
            for (Element port : ports)
                start(port.getAttribute("component"));
            draw();
        });
        return 0;
    }

    @Implementation
    protected void keyEvent(int action, int keycode) {
        String key = KEYS.get(keycode);
        if (action == MotionEvent.ACTION_UP && key != null)
            tasks.add(() -> press(key));
    }

    @Implementation
    protected void NclTerminate() {
        Tuner.halt(ginga);
    }

    private void run(Tuner.Worker w) {
        while (!w.halted) {
            try {
                Runnable task = tasks.poll(100, TimeUnit.MILLISECONDS);
                if (task != null && !w.halted)
                    task.run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void press(String key) {
        if (key.equals(EXIT)) {
            callback("nclPlayerTerminateCallback", 0);
            return;
        }
        // Roles are taken by their names (onSelection, start, stop) and the connector is never
        // read, whereas an NCL engine gives each role its meaning from its causalConnector, so
        // other role names do nothing here.
        List<Element> links = new ArrayList<>();
        for (Element link : elements(document, "link")) {
            for (Element bind : elements(link, "bind")) {
                if (bind.getAttribute("role").equals("onSelection") && occurring.contains(bind.getAttribute("component"))
                        && key.equals(param(link, bind, "keyCode")))
                    links.add(link);
            }
        }
        for (Element link : links) {
            for (Element bind : elements(link, "bind")) {
                if (bind.getAttribute("role").equals("start"))
                    start(bind.getAttribute("component"));
                else if (bind.getAttribute("role").equals("stop"))
                    stop(bind.getAttribute("component"));
            }
        }
        if (!links.isEmpty())
            draw();
    }

    /**
     * Media are presented at once and never end by themselves, and links with conditions other
     * than onSelection, such as onBegin or onEnd, never fire, unlike in an NCL engine.
     */
    private void start(String id) {
        Element media = byId("media", id);
        if (media == null || !occurring.add(id))
            return;
        String src = media.getAttribute("src");
        if (src.startsWith("sbtvd-ts:")) {
            int[] r = region(media);
            // as the app's listeners take them: left, top, width, height
            callback("setVideoRegion", r[0], r[1], r[2], r[3]);
        } else if (src.startsWith("tcp:")) {
            URI uri = URI.create(src);
            String timeout = property(media, "timeout");
            callback("tcpConnect", "connect", uri.getHost(), Integer.toString(uri.getPort()), timeout.isEmpty() ? "10" : timeout);
        } else if (src.startsWith("sms:")) {
            String[] sms = src.substring(4).split("\\?body=", 2);
            callback("sendSMS", sms[0], sms.length > 1 ? sms[1] : "");
        } else if (isAudio(media)) {
            Object player = callback("createAudioPlayer", folder.resolve(src).toString());
            if (player != null) {
                audioPlayers.put(id, player);
                callback("playAudioPlayer", player);
            }
        }
    }

    private void stop(String id) {
        if (byId("body", id) != null) {
            callback("nclPlayerTerminateCallback", 0);
            return;
        }
        if (occurring.remove(id) && audioPlayers.containsKey(id))
            callback("stopAudioPlayer", audioPlayers.remove(id));
    }

    /** Draws the occurring images and texts, one frame. */
    private void draw() {
        callback("startDrawing");
        for (String id : occurring) {
            Element media = byId("media", id);
            String src = media.getAttribute("src").toLowerCase();
            int[] r = region(media);
            String file = folder.resolve(media.getAttribute("src")).toString();
            if (src.endsWith(".png")) {
                callback("drawImagePNG", file, r[0], r[1], r[2], r[3], 0, r[4]);
            } else if (src.endsWith(".jpg") || src.endsWith(".jpeg")) {
                callback("drawImageJPEG", file, r[0], r[1], r[2], r[3], 0, r[4]);
            } else if (src.endsWith(".txt")) {
                String text;
                try {
                    text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
                } catch (IOException e) {
                    continue;
                }
                callback("drawTextForNCL", r[0], r[1], r[2], r[3], text, property(media, "textAlign"),
                        property(media, "background"), property(media, "fontColor"), property(media, "fontFamily"),
                        property(media, "fontStyle"), property(media, "fontSize"), property(media, "fontVariant"),
                        property(media, "fontWeight"), r[4]);
            }
        }
        callback("endDrawing");
    }

    private static boolean isAudio(Element media) {
        String src = media.getAttribute("src").toLowerCase();
        return media.getAttribute("type").startsWith("audio/") || src.endsWith(".wav") || src.endsWith(".mp3");
    }

    /** left, top, width, height and zIndex of the media's region, in pixels of the Start size. */
    private int[] region(Element media) {
        // Each region is measured against the whole Start size, with no nesting in a parent region
        // as NCL lays regions out, and its right and bottom attributes are ignored.
        Element descriptor = byId("descriptor", media.getAttribute("descriptor"));
        Element region = descriptor == null ? null : byId("region", descriptor.getAttribute("region"));
        if (region == null)
            return new int[] {0, 0, width, height, 0};
        String z = region.getAttribute("zIndex");
        return new int[] {size(region.getAttribute("left"), width, 0), size(region.getAttribute("top"), height, 0),
                size(region.getAttribute("width"), width, width), size(region.getAttribute("height"), height, height),
                z.isEmpty() ? 0 : Integer.parseInt(z)};
    }

    private static int size(String value, int whole, int otherwise) {
        if (value.isEmpty())
            return otherwise;
        if (value.endsWith("%"))
            return (int) (Double.parseDouble(value.substring(0, value.length() - 1)) * whole / 100);
        return (int) Double.parseDouble(value.replace("px", ""));
    }

    /** A property of the media, else a descriptorParam of its descriptor; "" if neither has it. */
    private String property(Element media, String name) {
        for (Element p : elements(media, "property")) {
            if (p.getAttribute("name").equals(name))
                return p.getAttribute("value");
        }
        Element descriptor = byId("descriptor", media.getAttribute("descriptor"));
        for (Element p : descriptor == null ? new ArrayList<Element>() : elements(descriptor, "descriptorParam")) {
            if (p.getAttribute("name").equals(name))
                return p.getAttribute("value");
        }
        return "";
    }

    /** A bindParam of the bind, else a linkParam of the link. */
    private static String param(Element link, Element bind, String name) {
        for (Element p : elements(bind, "bindParam")) {
            if (p.getAttribute("name").equals(name))
                return p.getAttribute("value");
        }
        for (Element p : elements(link, "linkParam")) {
            if (p.getAttribute("name").equals(name))
                return p.getAttribute("value");
        }
        return null;
    }

    private Element byId(String tag, String id) {
        for (Element e : elements(document, tag)) {
            if (e.getAttribute("id").equals(id))
                return e;
        }
        return null;
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
            list.add((Element) nodes.item(i));
        return list;
    }

    private Object callback(String name, Object... args) {
        return Tuner.callback(ncl.getClass(), ncl, name, args);
    }
}
