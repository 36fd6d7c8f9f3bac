import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.net.MalformedURLException;
import java.net.URL;

public class anfy3d extends Applet implements Runnable, ImageObserver {

    anfy anfySource;

    MemoryImageSource memorySource;

    boolean isgif = false;

    boolean ready;

    int mOffset = 10;

    Color backgroundColor;

    Thread animThread;

    String speedParam;
    String priorityParam;

    int speed;
    // 线程优先级
    int moveSpeed;

    Lware ware;

    // 图像源宽高
    int imgWidth;
    int imgHeight;

    // 绘图宽高
    int w, h;

    anfy3ds0 rot;
    anfy3ds1 axis;

    int mode;

    // 绘制图片缓冲区
    int buff[];

    Toolkit tk;

    private Image sourceImage;
    private Image memImage;
    private Graphics g;

    int pixelCount;

    boolean isLocalHost = false;
    URL aurl;
    boolean netLoad = false;
    Frame pFrame;

    private Image aimage;

    // 精灵位置
    int y, x;

    String statusText;

    int[] table = {};

    int position;

    // 缓冲图像额外的高度
    int extraHeight;

    public static boolean toggled;

    public void init() {
        this.setLayout(null);
        this.addNotify();
        tk = this.getToolkit();

        statusText = this.getParameter(decode(""));

        String surl = this.getParameter(decode(""));
        if (surl == null) {
            this.reportInvalid();
        } else if (!surl.startsWith(decode(""))) {
            this.reportInvalid();
            if (anfy3ds0.counter != 0) {
                toggled = !toggled;
                this.reportInvalid();
            }
        }

        ware = new Lware(this, decode(""));
        ware.hide();

        String host;
        try {
            host = this.getDocumentBase().getProtocol();
        } catch (SecurityException sc) {
            host = decode("");
        }

        String host1;
        try {
            host1 = this.getDocumentBase().getHost();
        } catch (SecurityException sc) {
            host1 = "";
        }

        host1.toLowerCase();
        host.toLowerCase();
        if (host.equals(decode("")) || host1.length() < 1 || host1.startsWith(decode(""))
                || host1.equals(decode(""))) {
            isLocalHost = true;
        } else {
            if (host1.startsWith(decode(""))) {
                host1 = host1.substring(4);
            }

            // 主机名每隔5个字符把'0'换成'1'
            int len = host1.length();
            if (len > 0) {
                char ar[];
                ar = new char[len];
                host1.getChars(0, len, ar, 0);
                for (int i1 = 0; i1 < len; i1 += 5) {
                    if (ar[i1] == '0') {
                        ar[i1] = '1';
                    }
                }

                host1 = new String(ar);
            }

            // 以'+'分隔的主机列表
            String hosts = this.getParameter(decode(""));

            if (hosts != null && hosts.length() > 5) {
                hosts.toLowerCase();

                int cou = 1;

                try {
                    for (int j = 0; j < hosts.length(); j++) {
                        if (hosts.charAt(j) == '+') {
                            ++cou;
                        }
                    }
                } catch (StringIndexOutOfBoundsException sex) {
                }

                int arr[] = new int[cou];

                if (cou == 1) {
                    arr[0] = hosts.length();
                } else {

                    int i1 = 0;
                    try {
                        for (int l = 0; l < hosts.length(); l++) {
                            if (hosts.charAt(l) == '+') {
                                arr[i1++] = l;
                            }
                        }

                    } catch (StringIndexOutOfBoundsException sex1) {
                    }

                    arr[i1] = hosts.length();
                }

                String tmp[];
                tmp = new String[cou];
                int i1 = 0;
                for (int iie = 0; iie < cou; iie++) {
                    try {
                        tmp[iie] = hosts.substring(i1, arr[iie]);
                    } catch (StringIndexOutOfBoundsException s) {
                    }
                    i1 = arr[iie] + 1;
                }

                // 检测过程
                for (int m = 0; m < tmp.length; m += 1) {
                    if (host1.equals(ware.dr(tmp[m], 0, isLocalHost))) {
                        isLocalHost = true;
                    }
                }
            }
        }

        // 得到绘图区域
        w = this.size().width;
        h = this.size().height;

        String author = this.getParameter(decode(""));

        // 检测地址有效性
        if (author != null && !author.equalsIgnoreCase(decode(""))) {
            try {
                aurl = new URL(this.getDocumentBase(), author);
            } catch (MalformedURLException e) {
                aurl = null;
            }
        }

        String audio = this.getParameter(decode(""));

        if (audio.equalsIgnoreCase(decode(""))) {
            netLoad = true;
        }

        // 获得Frame引用, 修改鼠标
        Container frame = this.getParent();
        while (true) {
            if (frame instanceof Frame) {
                pFrame = (Frame) frame;
                pFrame.setCursor(3);
                break;
            } else {
                frame = ((Component) frame).getParent();
            }
        }

        String isgif = this.getParameter(decode(""));

        if (isgif != null && !isgif.equalsIgnoreCase(decode(""))) {
            aimage = this.loadImage(isgif);

            if (this.aimage != null) {
                String gifx = this.getParameter(decode(""));
                if (gifx == null) {
                    gifx = "0";
                }
                this.x = Integer.valueOf(gifx).intValue();

                String gify = this.getParameter(decode(""));
                if (gify == null) {
                    gify = "0";
                }
                this.y = Integer.valueOf(gify).intValue();
            }
        }

        this.imgWidth = Integer.valueOf(this.getParameter(decode(""))).intValue();
        this.imgHeight = Integer.valueOf(this.getParameter(decode(""))).intValue();
        this.pixelCount = this.imgWidth * this.imgHeight;

        // new buff
        this.buff = new int[this.pixelCount];
        for (int i2 = 0; i2 < this.pixelCount; i2++) {
            this.buff[i2] = 0;
        }

        // Image 初化
        try {
            this.createImageSource();
        } catch (NoSuchMethodError ex) {
            this.createImageSource();
        }

        this.scrollinitial();

        // 缓冲区设置
        this.memImage = this.createImage(this.w, this.h + this.extraHeight);
        this.g = this.memImage.getGraphics();

        speedParam = this.getParameter(decode(""));
        priorityParam = this.getParameter(decode(""));
        this.speed = Integer.valueOf(speedParam).intValue();
        this.moveSpeed = Integer.valueOf(priorityParam).intValue();

        if (this.speed < 0) {
            this.speed = 0;
        }
        // 线程优先级限制在 1..10
        if (this.moveSpeed > 10) {
            this.moveSpeed = 10;
        } else if (this.moveSpeed < 1) {
            this.moveSpeed = 1;
        }

        // 背景色 设置
        this.backgroundColor = new Color(255, 255, 255);

        String focus = this.getParameter(decode(""));

        if (focus.equalsIgnoreCase(decode(""))) {
            this.ready = true;
        } else {
            this.ready = false;
        }

        this.mode = Integer.valueOf(this.getParameter(decode(""))).intValue();

        if (this.mode == 0) {
            rot = new anfy3ds0();
        } else {
            this.axis = new anfy3ds1();
        }

        String tims = this.getParameter(decode(""));
        if (tims == null) {
            tims = "10";
        }

        int time = Integer.valueOf(tims).intValue();
        int time1 = time;
        this.mOffset = time1;
    }

    void createImageSource() {
        memorySource = new MemoryImageSource(this.imgWidth, this.imgHeight, new DirectColorModel(24, 16711680, 65280, 255), this.buff, 0, this.imgWidth);

        String property;
        try {
            property = System.getProperty(decode(""));
        } catch (SecurityException sc) {
            property = decode("");
        }

        if (!property.startsWith(decode(""))) {
            try {
                memorySource.setAnimated(true);
                memorySource.setFullBufferUpdates(true);
                sourceImage = createImage(memorySource);
                memorySource.newPixels();
                isgif = true;
            } catch (NoSuchMethodError ie) {
                isgif = false;
            }
        }

        if (!isgif) {
            memorySource = null;
            anfySource = new anfy(this.imgWidth, this.imgHeight, new DirectColorModel(24, 16711680, 65280, 255), this.buff, 0, this.imgWidth);
            sourceImage = createImage(anfySource);
        }
    }

    public final boolean mouseEnter(Event rr, int a, int b) {
        this.showStatus(statusText);

        return true;
    }

    public final boolean mouseExit(Event rr, int a, int b) {
        this.showStatus("");
        return true;
    }

    public final boolean mouseDown(Event e, int x, int y) {
        if (!isLocalHost) {
            // 显示对话框
            ware.show();
            try {
                ware.move(100, 100);
            } catch (Exception ex) {
            }

            ware.toFront();
            ware.requestFocus();
        } else {
            try {
                if (aurl != null) {
                    ware.dck();
                    if (netLoad) {
                        this.getAppletContext().showDocument(aurl, this.getParameter(decode("")));
                    } else {
                        this.getAppletContext().showDocument(aurl);
                    }
                }
            } catch (Exception ex) {
            }
        }

        if (ready) {
            if (this.mode == 0) {
                rot.mouse_down(x, y);
            } else {
                axis.mouse_down(x, y);
            }
        }

        if (toggled) {
            anfy3ds0.counter++;
        }

        return true;
    }

    public void run() {
        animThread.setPriority(moveSpeed);

        this.showStatus("");

        System.gc();

        this.appletrun();
        this.stop();
    }

    public synchronized boolean mouseMove(Event e, int x, int y) {
        if (ready) {
            if (this.mode == 0) {
                rot.mouse_move(x, y);
            } else {
                axis.mouse_move(x, y);
            }
        }
        return true;
    }

}
