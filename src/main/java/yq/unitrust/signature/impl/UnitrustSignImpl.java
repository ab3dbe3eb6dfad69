/*
 * Signs PDF documents with a PKCS#12 key fetched from a remote service, and can draw a stamp
 * image, a full-page watermark or a seal split across page edges. Callers set pin and sd, call
 * getCAcert to download the base64-encoded key store from baseUrl/getCert, then call initCAcertKey
 * to unlock it into the privateKey and chain fields that every signing method reads. Each signing
 * path opens a PdfReader, builds a PdfSignatureAppearance through getAppearance, and calls
 * MakeSignature.signDetached with a SHA-256 PrivateKeySignature, a time-stamp client aimed at
 * baseUrl/getToken, and CMS encoding. Stamp images may first go through setAlphas, which sets the
 * opacity of every visible pixel. Inside their try blocks, the signing and watermark methods pass
 * StampException through and print any other exception before rethrowing it as StampException code
 * 7.
 */
package yq.unitrust.signature.impl;

import cn.tsa.utils.Base64;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;
import yq.unitrust.exception.GenerateImageException;
import yq.unitrust.exception.GenerateStamperExctption;
import yq.unitrust.exception.StampException;
import yq.unitrust.factory.SignFactory;
import yq.unitrust.signature.SignInfo;
import yq.unitrust.signature.UnitrustSign;
import yq.unitrust.signature.WordPosition;

/**
 * @description UnitrustSign 类实现
 */
public class UnitrustSignImpl implements UnitrustSign {

    /**
     * Signing key that initCAcertKey takes from the first alias of the PKCS#12 store;
     * getExternalSignature wraps it, so initCAcertKey must run before any signing call.
     */
    private PrivateKey privateKey;

    /**
     * Certificate chain of that same alias, embedded in each CMS signature passed to signDetached.
     */
    private Certificate[] chain;

    private BouncyCastleProvider provider = new BouncyCastleProvider();

    /**
     * Raw PKCS#12 bytes, set by getCAcert from the base64-decoded /getCert response and read by
     * initCAcertKey and getPfxLength; null until getCAcert succeeds.
     */
    private byte[] pfx;

    /**
     * Sent base64-encoded to /getCert and reused as the user name of the time-stamp client;
     * getCAcert calls getBytes on it, so it must be set first.
     */
    private String pin; // CA证书PIN码

    /**
     * Sent base64-encoded to /getCert beside pin and passed as the time-stamp client's password;
     * getCAcert also dereferences it, so setSd must come before that call.
     */
    private String sd;

    /**
     * Service root stored by getCAcert; the time-stamp URL is this value plus "/getToken", so
     * getCAcert has to run before any signing.
     */
    private String baseUrl;

    public UnitrustSignImpl() throws IOException, StampException {
        // Registers Bouncy Castle process-wide so that the provider name "BC" used by
        // getExternalSignature resolves; if a provider of that name is already installed,
        // addProvider returns -1 and changes nothing.
        Security.addProvider(provider);
    }

    /**
     * @description 初始化、获取用户证书
     * @param CAcertPassword
     * @throws StampException
     */
    @Override
    public void initCAcertKey(String CAcertPassword) throws StampException {
        // Reads the store downloaded by getCAcert, so that call must succeed first; a wrong
        // password makes load throw, and the result is StampException code 7.
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(this.pfx);

            KeyStore keyStore = KeyStore.getInstance("PKCS12");

            keyStore.load(in, CAcertPassword.toCharArray());
            // Only the first alias is used, so a store with several entries signs with whichever
            // entry the enumeration yields first; an empty store throws NoSuchElementException,
            // which is reported as code 7.
            String alias = keyStore.aliases().nextElement();
            // The same password unlocks both the store and the key entry.
            privateKey = (PrivateKey) keyStore.getKey(alias, CAcertPassword.toCharArray());
            chain = keyStore.getCertificateChain(alias);
        } catch (StampException e) {
            throw new StampException("5", "证书验证失败");
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
    }

    /**
     * @description CA证书签名
     * @param srcPath 源pdf文件地址
     * @param buildPath 链接到目标pdf文件地址
     * @param signPosition 签名位置
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int CAcertSign(InputStream srcPath, OutputStream buildPath, SignPosition signPosition) throws StampException {
        try {
            PdfReader reader = new PdfReader(srcPath);
            // No image is supplied, so the three-argument getAppearance never calls
            // setVisibleSignature and the signature has no visible box; here signPosition supplies
            // only the reason and location.
            PdfSignatureAppearance appearance = getAppearance(reader, buildPath, signPosition);
            ExternalSignature pks = getExternalSignature();

            TSAClient tsaClient = getTSAClient();
            // Detached CMS signature with no CRL or OCSP data and a time stamp from getTSAClient;
            // a size estimate of 0 makes iText compute the reserved space itself.
            MakeSignature.signDetached(appearance, new BouncyCastleDigest(), pks, chain, null, null, tsaClient, 0,
                    MakeSignature.CryptoStandard.CMS);
            return 0;
        } catch (StampException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
    }

    /**
     * @description 图章签名（正常）
     * @param srcPath 源pdf文件地址
     * @param build 链接到目标pdf文件地址
     * @param imgPath 图章地址
     * @param signPosition 签名位置
     * @return 0=>成功
     * @throws StampException
     * 
     */
    @Override
    public int stampSign(InputStream srcPath, OutputStream build, InputStream imgPath, SignPosition signPosition)
            throws StampException {
        try {
            PdfReader reader = new PdfReader(srcPath);
            // Page numbers are 1-based; page 0 or any page past the last one fails here with code
            // 4, before any stamper or output is created.
            if (signPosition.getPage() < 1 || signPosition.getPage() > reader.getNumberOfPages()) {
                throw new StampException("4", "请求签章的页数超过文档总页数");
            }

            // The image is embedded unchanged; stampSignSetAlpha differs only in running the image
            // through setAlphas first.
            byte[] b = imgPath.readAllBytes();

            PdfSignatureAppearance appearance = getAppearance(reader, build, signPosition, b);
            ExternalSignature pks = getExternalSignature();

            TSAClient tsaClient = getTSAClient();
            MakeSignature.signDetached(appearance, new BouncyCastleDigest(), pks, chain, null, null, tsaClient, 0,
                    MakeSignature.CryptoStandard.CMS);
            return 0;
        } catch (StampException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
    }

    /**
     * @description 图章透明签名（正常）
     * @param srcPath 源pdf文件地址
     * @param build 链接到目标pdf文件地址
     * @param imgPath 图章地址
     * @param signPosition 签名位置
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int stampSignSetAlpha(InputStream srcPath, OutputStream build, InputStream imgPath, SignPosition signPosition)
            throws StampException {
        try {
            PdfReader reader = new PdfReader(srcPath);
            if (signPosition.getPage() < 1 || signPosition.getPage() > reader.getNumberOfPages()) {
                throw new StampException("4", "请求签章的页数超过文档总页数");
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Level 2 gives every visible pixel alpha 2*255/10 = 51, about 20% opacity, which is
            // fainter than the level 5 used by the keyword and watermark paths.
            setAlphas(imgPath, bos, 2);

            byte[] b = bos.toByteArray();

            PdfSignatureAppearance appearance = getAppearance(reader, build, signPosition, b);
            ExternalSignature pks = getExternalSignature();

            TSAClient tsaClient = getTSAClient();
            MakeSignature.signDetached(appearance, new BouncyCastleDigest(), pks, chain, null, null, tsaClient, 0,
                    MakeSignature.CryptoStandard.CMS);
            return 0;
        } catch (StampException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
    }

    /**
     * @description 图章签名（正常、根据关键字签名）
     * @param srcPath 源pdf文件地址
     * @param build 签名后的pdf文件地址
     * @param s 签名信息 {@link SignInfo}
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int stampSignByKeyword(InputStream srcPath, OutputStream build, SignInfo s) throws StampException {
        // Takes the stamp, keyword and size from SignInfo; a width of 0 or less falls back to the
        // default 200-by-200 box.
        return stampSignByKeyword(srcPath, null, build, s.getStamp(), s.getKeyword(), s.getWidth(), s.getHeight());
    }

    /**
     * @description 图章签名（正常、根据关键字签名）
     * @param srcPath 源pdf文件地址
     * @param build 签名后的pdf文件地址
     * @param img 签名图册
     * @param keyword 关键字
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int stampSignByKeyword(InputStream srcPath, OutputStream build, InputStream img, String keyword)
            throws StampException {
        // Delegates with no password, which ends in the default box size.
        return stampSignByKeyword(srcPath, null, build, img, keyword);
    }

    /**
     * @description 图章签名（正常、根据关键字签名）
     * @param srcPath 源pdf文件地址
     * @param password 未使用
     * @param build 签名后的pdf文件地址
     * @param img 签名图册
     * @param keyword 关键字
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int stampSignByKeyword(InputStream srcPath, String password, OutputStream build, InputStream img,
            String keyword) throws StampException {
        // Width 0 selects the 200-by-200 box centred on the keyword.
        return stampSignByKeyword(srcPath, null, build, img, keyword, 0, 0);
    }

    /**
     * @description 图章签名（正常、根据关键字签名）
     * @param srcPath 源pdf文件地址
     * @param password 未使用
     * @param build 签名后的pdf文件地址
     * @param img 签名图册
     * @param keyword 关键字
     * @param width 图片的宽度
     * @param height 图片的高度
     * @return 0=>成功
     * @throws StampException
     */
    public int stampSignByKeyword(InputStream srcPath, String password, OutputStream build, InputStream img,
            String keyword, int width, int height) throws StampException {
        try {
            PdfReader reader = new PdfReader(srcPath);

            WordPosition wordPosition = (WordPosition) SignFactory.build("WordPosition");
            // getKeyWordsFirst gives the first match as x, y and page number in that order; only
            // those three elements are read below.
            int[] position = wordPosition.getKeyWordsFirst(reader, keyword);

            // A missing keyword is reported as code 8 rather than placing the stamp anywhere.
            if (position == null || position.length <= 0) {
                throw new StampException("8", "未找到关键字[" + keyword + "]");
            }

            SignPosition signPosition = null;
            // The box is centred on the keyword point: with the keyword at (300, 500), width 120
            // and height 60, it spans (240, 470) to (360, 530). Odd sizes lose a point to integer
            // division, so width 121 still gives 120. height is read only when width is positive.
            if (width > 0) {
                signPosition = new SignPosition(position[0] - (width / 2), position[1] - (height / 2), position[0]
                        + (width / 2), position[1] + (height / 2));
                System.out.println((position[0] - (width / 2)) + "," + (position[1] - (height / 2)) + ","
                        + (position[0] + (width / 2)) + "," + (position[1] + (height / 2)));
            } else {
                // Without a width, a fixed 200-by-200 box is centred on the keyword, from x-100,
                // y-100 to x+100, y+100.
                signPosition = new SignPosition(position[0] - 100, position[1] - 100, position[0] + 100,
                        position[1] + 100);
            }
            signPosition.setPage(position[2]);
            // A millisecond time stamp serves as the signature field name passed to
            // setVisibleSignature.
            signPosition.setSignAreaName(String.valueOf(System.currentTimeMillis()));

            byte[] b = img.readAllBytes();

            PdfSignatureAppearance appearance = getAppearance(reader, build, signPosition, b);
            ExternalSignature pks = getExternalSignature();

            TSAClient tsaClient = getTSAClient();
            MakeSignature.signDetached(appearance, new BouncyCastleDigest(), pks, chain, null, null, tsaClient, 0,
                    MakeSignature.CryptoStandard.CMS);
            return 0;
        } catch (StampException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
    }

    /**
     * @description 图章透明签名（正常、根据关键字签名）
     * @param srcPath 源pdf文件地址
     * @param build 签名后的pdf文件地址
     * @param s 签名信息 {@link SignInfo}
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int stampSignByKeywordSetAlpha(InputStream srcPath, OutputStream build, SignInfo s) throws StampException {
        // Takes the stamp, keyword and size from SignInfo; width 0 or less gives the default box.
        return stampSignByKeywordSetAlpha(srcPath, null, build, s.getStamp(), s.getKeyword(), s.getWidth(), s.getHeight());
    }

    /**
     * @description 图章透明签名（正常、根据关键字签名）
     * @param srcPath 源pdf文件地址
     * @param build 签名后的pdf文件地址
     * @param img 签名图册
     * @param keyword 关键字
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int stampSignByKeywordSetAlpha(InputStream srcPath, OutputStream build, InputStream img, String keyword)
            throws StampException {
        // Delegates with no password and so ends in the default box size.
        return stampSignByKeywordSetAlpha(srcPath, null, build, img, keyword);
    }

    /**
     * @description 图章透明签名（正常、根据关键字签名）
     * @param srcPath 源pdf文件地址
     * @param password 未使用
     * @param build 签名后的pdf文件地址
     * @param img 签名图册
     * @param keyword 关键字
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int stampSignByKeywordSetAlpha(InputStream srcPath, String password, OutputStream build, InputStream img,
            String keyword) throws StampException {
        // Width 0 selects the 200-by-200 box centred on the keyword.
        return stampSignByKeywordSetAlpha(srcPath, null, build, img, keyword, 0, 0);
    }

    /**
     * @description 图章透明签名（正常、根据关键字签名）
     * @param srcPath 源pdf文件地址
     * @param password 未使用
     * @param build 签名后的pdf文件地址
     * @param img 签名图册
     * @param keyword 关键字
     * @param width 图片的宽度
     * @param height 图片的高度
     * @return 0=>成功
     * @throws StampException
     */
    public int stampSignByKeywordSetAlpha(InputStream srcPath, String password, OutputStream build, InputStream img,
            String keyword, int width, int height) throws StampException {
        try {
            PdfReader reader = new PdfReader(srcPath);

            WordPosition wordPosition = (WordPosition) SignFactory.build("WordPosition");
            int[] position = wordPosition.getKeyWordsFirst(reader, keyword);

            if (position == null || position.length <= 0) {
                throw new StampException("8", "未找到关键字[" + keyword + "]");
            }

            SignPosition signPosition = null;
            // Uses the same centring rule as stampSignByKeyword, with the same fallback when width
            // is not positive.
            if (width > 0) {
                signPosition = new SignPosition(position[0] - (width / 2), position[1] - (height / 2), position[0]
                        + (width / 2), position[1] + (height / 2));
            } else {
                signPosition = new SignPosition(position[0] - 100, position[1] - 100, position[0] + 100, position[1] + 100);
            }
            signPosition.setPage(position[2]);

            signPosition.setSignAreaName(String.valueOf(System.currentTimeMillis()));

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Level 5 sets each visible pixel's alpha to 5*255/10 = 127, roughly half opacity.
            setAlphas(img, bos, 5);
            byte[] b = bos.toByteArray();

            PdfSignatureAppearance appearance = getAppearance(reader, build, signPosition, b);
            ExternalSignature pks = getExternalSignature();

            TSAClient tsaClient = getTSAClient();
            MakeSignature.signDetached(appearance, new BouncyCastleDigest(), pks, chain, null, null, tsaClient, 0,
                    MakeSignature.CryptoStandard.CMS);
            return 0;
        } catch (StampException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
    }

    /**
     * @description 按所有关键字图章签名
     * @param srcPath 源pdf文件地址
     * @param buildPath 签名后的pdf文件地址
     * @param imgPath 图章
     * @param fg true=>原图章，false=>透明图章
     * @param width 图片的宽度
     * @param height 图片的高度
     * @param keyword 关键字
     * @return 0=>成功，1=>未找到关键字
     * @throws StampException
     */
    @Override
    public int stampSignByAllKeyword(InputStream srcPath, String buildPath, InputStream imgPath, Boolean fg,
            Integer width, Integer height, String keyword) throws StampException {
        // This variant passes a null owner password to the full version.
        return stampSignByAllKeyword(srcPath, null, buildPath, imgPath, fg, width, height, keyword);
    }

    /**
     * @description 按所有关键字图章签名
     * @param srcPath 源pdf文件地址
     * @param password 源pdf文件密码
     * @param buildPath 签名后的pdf文件地址
     * @param img 图章
     * @param fg true=>原图章，false=>透明图章
     * @param width 图片的宽度
     * @param height 图片的高度
     * @param keyword 关键字
     * @return 0=>成功，1=>未找到关键字
     * @throws StampException
     */
    @Override
    public int stampSignByAllKeyword(InputStream srcPath, byte[] password, String buildPath, InputStream img,
            Boolean fg, Integer width, Integer height, String keyword) throws StampException {
        try {
            // password is the owner password that PdfReader uses to open an encrypted source.
            PdfReader reader = new PdfReader(srcPath, password);
            // The output file is opened before the keyword search, so buildPath is created, or
            // truncated, and left empty even when nothing matches.
            FileOutputStream os = new FileOutputStream(buildPath);

            WordPosition wordPosition = (WordPosition) SignFactory.build("WordPosition");
            List<int[]> positions = wordPosition.getKeyWords(reader, keyword);

            // No match returns 1 instead of throwing, unlike the single-keyword methods.
            if (positions.size() <= 0) {
                os.close();
                return 1;
            }
            int[] position = positions.get(0);

            // width and height are Integer objects unboxed here, so both must be non-null; each
            // box is centred on its match in the same way as in stampSignByKeyword.
            SignPosition signPosition = new SignPosition(position[0] - (width / 2), position[1] - (height / 2),
                    position[0] + (width / 2), position[1] + (height / 2));
            signPosition.setPage(position[2]);
            signPosition.setSignAreaName(String.valueOf(System.currentTimeMillis()));

            byte[] b;
            // fg is unboxed as well; true embeds the image as given, false runs it through
            // setAlphas at level 5, and the resulting bytes are reused for every match.
            if (fg)
                b = img.readAllBytes();
            else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                setAlphas(img, bos, 5);
                b = bos.toByteArray();
            }

            PdfSignatureAppearance appearance = getAppearance(reader, os, signPosition, b);
            ExternalSignature pks = getExternalSignature();

            TSAClient tsaClient = getTSAClient();
            // The first match is signed directly into buildPath; the loop below then adds one more
            // signature for each remaining match.
            MakeSignature.signDetached(appearance, new BouncyCastleDigest(), pks, chain, null, null, tsaClient, 0,
                    MakeSignature.CryptoStandard.CMS);

            // Each further match needs its own pass: the file written by the previous pass is read
            // back and rewritten with one more signature. getAppearance opens the stamper in
            // append mode, so the earlier signatures are kept as prior revisions.
            for (int i = 1; i < positions.size(); i++) {
                int[] positionOther = positions.get(i);

                SignPosition signPositionOther = new SignPosition(positionOther[0] - (width / 2), positionOther[1]
                        - (height / 2), positionOther[0] + (width / 2), positionOther[1] + (height / 2));
                signPositionOther.setPage(positionOther[2]);
                signPositionOther.setSignAreaName(String.valueOf(System.currentTimeMillis()));

                // The whole file is read into memory before buildPath is reopened, because opening
                // a FileOutputStream truncates the file; the buffer is sized from available() and
                // filled by a single read.
                FileInputStream fis = new FileInputStream(buildPath);
                byte[] fileBytes = new byte[fis.available()];
                fis.read(fileBytes);
                fis.close();

                PdfReader readerOther = new PdfReader(fileBytes);
                FileOutputStream osOther = new FileOutputStream(buildPath);

                PdfSignatureAppearance appearanceOther = getAppearance(readerOther, osOther, signPositionOther, b);
                // The same ExternalSignature and time-stamp client serve every pass.
                MakeSignature.signDetached(appearanceOther, new BouncyCastleDigest(), pks, chain, null, null,
                        tsaClient, 0, MakeSignature.CryptoStandard.CMS);
            }
            return 0;
        } catch (StampException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
    }

    /**
     * @description 全文水印
     * @param srcPath 源pdf文件地址
     * @param buildPath 签名后的pdf文件地址
     * @param imgPath 水印图片地址
     * @return 0=>成功
     */
    @Override
    public int watermarkAllPage(String srcPath, String buildPath, String imgPath, int x, int y, float height, float width)
            throws StampException, Exception {
        // All three files are closed by try-with-resources once the stream version returns; height
        // and width are forwarded in the same order.
        try (InputStream src = new FileInputStream(srcPath); OutputStream build = new FileOutputStream(buildPath);
                InputStream img = new FileInputStream(imgPath)) {
            watermarkAllPage(src, build, img, x, y, height, width);
        }
        return 0;
    }

    @Override
    public int watermarkAllPage(String srcPath, String buildPath, String imgPath, int x, int y) throws StampException,
            Exception {
        // Passing -1 for both skips scaling, so the image keeps its natural size.
        watermarkAllPage(srcPath, buildPath, imgPath, x, y, -1.0f, -1.0f);
        return 0;
    }

    @Override
    public int watermarkAllPage(InputStream srcPath, OutputStream buildPath, InputStream imgPath, int x, int y)
            throws StampException {
        // As above, -1 leaves the image unscaled.
        watermarkAllPage(srcPath, buildPath, imgPath, x, y, -1.0f, -1.0f);
        return 0;
    }

    @Override
    public int watermarkAllPage(InputStream srcPath, OutputStream buildPath, InputStream imgPath, int x, int y,
            float height, float width) throws StampException {
        try {
            // The source is opened with the owner password bytes of "PDF"; for an unencrypted file
            // the password plays no part.
            PdfReader reader = new PdfReader(srcPath, "PDF".getBytes());
            PdfStamper stamp = new PdfStamper(reader, buildPath);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Level 5 gives visible pixels alpha 127, and the 0.5 fill opacity set below applies
            // on top of that, so the page shows them at about 127/255 × 0.5 ≈ 0.25 opacity.
            setAlphas(imgPath, bos, 5);

            byte[] b = bos.toByteArray();
            Image img = Image.getInstance(b);

            img.setAbsolutePosition(x, y);
            // Only height is tested: a positive height scales the image to exactly width by height
            // points, and otherwise it keeps its pixel size. The parameters arrive as (height,
            // width), while scaleAbsolute takes (width, height).
            if (height > 0f) {
                img.scaleAbsolute(width, height);
            }

            int pageCount = reader.getNumberOfPages();
            // Pages are 1-based; the same Image is added beneath the existing content of every
            // page at the same absolute position (x, y).
            for (int i = 1; i <= pageCount; i++) {
                PdfContentByte under = stamp.getUnderContent(i);
                PdfGState gs = new PdfGState();
                gs.setFillOpacity(0.5f);
                under.setGState(gs);
                under.addImage(img);
            }
            // Closing the stamper writes the watermarked document to buildPath.
            stamp.close();
        } catch (StampException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
        return 0;
    }

    /**
     * @description 骑缝章：将印章切分后盖到各页边缘，并在首页签名
     * @param srcPath 源pdf文件地址
     * @param buildPath 签名后的pdf文件地址
     * @param imgPath 印章图像
     * @return 0=>成功
     * @throws StampException
     */
    @Override
    public int qifengzhang(InputStream srcPath, OutputStream buildPath, InputStream imgPath) throws StampException {
        try {
            // The name of the intermediate file is the input stream's toString() followed by
            // ".pdf"; the file is written, read back and deleted at the end.
            String tempPath = srcPath + ".pdf";
            // Opened with the owner password bytes of "PDF", as in watermarkAllPage.
            PdfReader pdfReader = new PdfReader(srcPath, "PDF".getBytes());
            // The width of page 1 places the signed strip; the strips on later pages use each
            // page's own width.
            float pageWidth = pdfReader.getPageSize(1).getWidth();

            // 创建PDF印章
            PdfStamper stamper = new PdfStamper(pdfReader, new FileOutputStream(tempPath));
            // Takes the first registered PNG reader, so the seal must be a PNG; the same reader
            // and stream serve every strip read below.
            Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("png");
            ImageReader reader = it.next();
            ImageInputStream iis = ImageIO.createImageInputStream(imgPath);
            reader.setInput(iis, true);
            int imageWidth = reader.getWidth(0);
            ImageReadParam param = reader.getDefaultReadParam();
            // The seal is cut into pageCount vertical strips, each imageWidth/pageCount pixels
            // wide.
            int pageCount = pdfReader.getNumberOfPages();
            // 切割印章并盖印到页面上
            for (int i = 1; i < pageCount; i++) {
                // Strip i covers columns i*w through i*w+w-1 and the top 300 rows, where w is
                // imageWidth/pageCount, and goes on page i+1. For a 300-pixel seal on 3 pages, w
                // is 100: page 2 gets columns 100–199, page 3 gets 200–299, and strip 0 is kept
                // for the signature on page 1. Columns left over by integer division, such as the
                // last of a 301-pixel seal, are never used.
                Rectangle rect = new Rectangle(i * (imageWidth / pageCount), 0, imageWidth / pageCount, 300);
                param.setSourceRegion(rect);
                BufferedImage bi = reader.read(0, param);
                ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
                // Each strip is re-encoded as PNG so that iText can build an Image from the bytes.
                ImageIO.write(bi, "png", bout);
                byte[] imgSubByte = bout.toByteArray();
                Image img = Image.getInstance(imgSubByte);

                // Each strip sits flush against the right edge of its page, 100 points up from the
                // bottom.
                img.setAbsolutePosition(pdfReader.getPageSize(i + 1).getWidth() - imageWidth / pageCount, 100f);
                // Drawn beneath the page's existing content.
                PdfContentByte under = stamper.getUnderContent(i + 1);
                under.addImage(img);
            }
            // Closing writes the striped copy to the temporary file, which the signing step below
            // reopens.
            stamper.close();

            // 盖签名印章
            PdfReader pdfReader_sign = new PdfReader(tempPath, "PDF".getBytes());
            // This createSignature overload does not append, so the signed output is the striped
            // copy rewritten with the single signature added.
            PdfStamper stamper_sign = PdfStamper.createSignature(pdfReader_sign, buildPath, '\0');
            PdfSignatureAppearance appearance = stamper_sign.getSignatureAppearance();

            // The first-page strip is imageWidth/pageCount pixels wide, as wide as the strips above.
            Rectangle rect = new Rectangle(0, 0, imageWidth / pageCount, 300);
            param.setSourceRegion(rect);
            BufferedImage bi = reader.read(0, param);
            // The reader and its stream are released only now, after the last strip has been read.
            reader.dispose();
            iis.close();
            ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
            ImageIO.write(bi, "png", bout);
            byte[] imgSubByte = bout.toByteArray();
            Image img = Image.getInstance(imgSubByte);

            appearance.setLayer2Text("");
            appearance.setSignatureGraphic(img);
            // The visible box runs from pageWidth - imageWidth/pageCount to the right edge, and from y
            // 100 to 400. Its 300-point height matches the 300-row strip height. It is placed on
            // page 1 under the fixed field name "qifengzhang".
            appearance.setVisibleSignature(new com.itextpdf.text.Rectangle(pageWidth - imageWidth / pageCount, 100f, pageWidth,
                    400f), 1, "qifengzhang");

            // Signs with the same key, chain and time-stamp settings as the other methods.
            ExternalSignature pks = getExternalSignature();
            TSAClient tsaClient = getTSAClient();

            MakeSignature.signDetached(appearance, new BouncyCastleDigest(), pks, chain, null, null, tsaClient, 0,
                    MakeSignature.CryptoStandard.CMS);
            // The temporary file is removed only after signing succeeds; an exception leaves it on
            // disk.
            new File(tempPath).delete();
        } catch (StampException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new StampException("7", "系统内部错误");
        }
        return 0;
    }

    /**
     * 
     * 将指定图片调整出透明效果
     * 
     * @param srcImageFile
     * @param bos
     * @param alpha
     * @throws Exception
     */
    private static void setAlphas(InputStream srcImageFile, ByteArrayOutputStream bos, int alpha) throws Exception {
        try {
            // Reads the whole image, to the end of the stream.
            byte[] byt = srcImageFile.readAllBytes();

            // 1.读入图片
            ImageIcon imageIcon = new ImageIcon(byt);

            // 2.加载入BufferedImage中
            BufferedImage bufferedImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(),
                    BufferedImage.TYPE_4BYTE_ABGR);
            // Drawing onto a TYPE_4BYTE_ABGR buffer gives the image an alpha channel, whatever
            // format it was decoded from.
            Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
            g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());

            // 3.按alpha（0-10）设置非透明像素的透明度
            if (alpha < 0)
                alpha = 0;
            else if (alpha > 10)
                alpha = 10;

            // getMinX and getMinY are 0 for a BufferedImage, so these loops visit every pixel.
            for (int row = bufferedImage.getMinY(); row < bufferedImage.getHeight(); row++) {
                for (int col = bufferedImage.getMinX(); col < bufferedImage.getWidth(); col++) {
                    int rgb = bufferedImage.getRGB(col, row);
                    // Only fully transparent pixels, whose alpha byte is 0, are skipped; the
                    // arithmetic shift makes alpha values 128–255 negative but still non-zero, so
                    // those pixels are rewritten too.
                    if (rgb >> 24 != 0) {
                        // Every visible pixel, partly transparent or not, gets the same new alpha
                        // of alpha*255/10 and keeps its colour: level 2 gives 51, level 5 gives
                        // 1275/10 = 127, and level 10 gives 255.
                        rgb = ((alpha * 255 / 10) << 24) | (rgb & 0x00FFFFFF);
                        bufferedImage.setRGB(col, row, rgb);
                    }
                }
            }
            // Written as PNG so that the alpha channel survives into Image.getInstance.
            ImageIO.write(bufferedImage, "png", bos);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 
     * 创建TSA客户端
     * 
     * @return {@link TSAClient}
     */
    private TSAClient getTSAClient() {
        // A new client is built for each signature, using pin as the user name and sd as the
        // password for the time-stamp server at baseUrl/getToken.
        return new TSAClientBouncyCastle(this.baseUrl + "/getToken", pin, sd);
    }

    /**
     * @功能：生成签名外观
     * @return PdfSignatureAppearance
     * @throws GenerateStamperExctption
     */
    private PdfSignatureAppearance getAppearance(PdfReader reader, OutputStream build, SignPosition signPosition)
            throws GenerateStamperExctption {
        PdfStamper stamper = null;
        try {
            // '\0' keeps the source's PDF version, a null temp file keeps the working copy in
            // memory, and true appends the signature as an incremental update so that existing
            // signatures remain intact.
            stamper = PdfStamper.createSignature(reader, build, '\0', null, true);
        } catch (Exception e) {
            // The original exception is not passed on; callers see only GenerateStamperExctption.
            throw new GenerateStamperExctption();
        }

        // Reason and location come from signPosition; no visible rectangle is set here, so the
        // signature stays invisible unless the image overload adds one.
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setLayer2Text("");
        appearance.setReason(signPosition.getReason());
        appearance.setLocation(signPosition.getLocation());
        System.gc();
        return appearance;
    }

    /**
     * @功能：生成带图章的签名外观
     * @return PdfSignatureAppearance
     * @throws GenerateImageException
     * @throws GenerateStamperExctption
     */
    private PdfSignatureAppearance getAppearance(PdfReader reader, OutputStream build, SignPosition signPosition, byte[] img)
            throws GenerateImageException, GenerateStamperExctption {
        PdfSignatureAppearance appearance = getAppearance(reader, build, signPosition);
        // GRAPHIC mode fills the box with the image alone, with no description text.
        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);

        Image image = null;
        try {
            // Bytes that iText cannot decode as an image raise GenerateImageException.
            image = Image.getInstance(img);
        } catch (Exception e) {
            throw new GenerateImageException();
        }

        appearance.setSignatureGraphic(image);
        // The box, the 1-based page and the field name all come from signPosition as the caller
        // filled it.
        appearance.setVisibleSignature(signPosition.getRectangle(), signPosition.getPage(), signPosition.getSignAreaName());
        return appearance;
    }

    /**
     * @功能：生成外部签名（摘要）
     * @return ExternalSignature
     */
    private ExternalSignature getExternalSignature() {
        // Hashes with SHA-256 through the "BC" provider registered in the constructor; privateKey
        // must already be set by initCAcertKey.
        return new PrivateKeySignature(privateKey, "SHA-256", "BC");
    }

    @Override
    public void getCAcert(String baseUrl, String email) throws IOException {
        // Stored before the request, so getTSAClient uses this root even if the download below
        // fails.
        this.baseUrl = baseUrl;
        URL url = new URL(baseUrl + "/getCert");

        // Each value is base64-encoded from its default-charset bytes and then URL-encoded,
        // because standard base64 can contain +, / and =.
        String param = "pin=" + URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(this.pin.getBytes()), "UTF-8") + "&sd="
                + URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(sd.getBytes()), "UTF-8");
        // email is sent only when it is non-null and non-empty.
        if (email != null && !"".equals(email)) {
            param += "&email=" + URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(email.getBytes()), "UTF-8");
        }

        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setDoInput(true);
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setUseCaches(false);
        httpConn.setRequestProperty("Connection", "Keep-Alive");
        httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        httpConn.connect();

        OutputStream outputStream = httpConn.getOutputStream();
        outputStream.write(param.getBytes());
        outputStream.flush();
        outputStream.close();

        // For an error status of 400 or above, getInputStream throws IOException, which reaches
        // the caller because this method has no catch.
        InputStream inp = httpConn.getInputStream();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        // Reads until end of stream, buffering the whole body before it is decoded.
        while ((bytesRead = inp.read(buffer, 0, buffer.length)) >= 0) {
            baos.write(buffer, 0, bytesRead);
        }
        // The body is treated as base64 text of the PKCS#12 file and decoded into pfx for
        // initCAcertKey.
        this.pfx = Base64.decodeToByte(new String(baos.toByteArray()));
    }

    @Override
    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public void setSd(String sd) {
        this.sd = sd;
    }

    @Override
    public byte[] getPfxLength() {
        // Returns the downloaded PKCS#12 bytes themselves, or null before getCAcert.
        return this.pfx;
    }

}
