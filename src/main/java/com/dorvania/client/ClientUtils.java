/*
 * Collects the client's static helpers for localisation, launch settings and diagnostics.
 * setLocale, usually reached through applyLanguage and the stored RAN_LANG choice, turns the fixed
 * translation table into the shared cache map that translate and format read; with no cache, keys
 * come back unchanged as English. The ranenv.txt and ranremote.txt key=value files in a launch
 * directory are read and rewritten here, and the remote file's [spec] sections pass through
 * matchesSpec and compareVersions. reportBackgroundKill joins exit records, stored flags, a
 * heartbeat file, system properties and service state into a JSON file under crash/, while
 * computeSignature and requestIntegrityToken produce request credentials.
 */
package com.dorvania.client;
import java.util.HashMap;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Base64;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationChannel;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import integrity.IntegrityClient;
import integrity.IntegrityClientHolder;
import integrity.TokenRequest;
import integrity.TokenRequester;
import integrity.TokenResponse;
import taskwait.TaskWaiter;
import tasks.AsyncResult;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

/**
 * Declared abstract and holding only static members, so it works as a namespace. Every method is
 * called through the class name, and nothing here creates an instance.
 */
public abstract class ClientUtils
{
    /**
     * Map from an English key to the text for the chosen language, rebuilt as a whole by
     * setLocale. A null value means no translation is active, and translate then returns every key
     * as given, which is how English is shown. The field is raw-typed and public, so any code that
     * assigns it changes what every later translate call returns.
     */
    public static HashMap cache;

    // System properties that identify a vendor's system skin and its version
    public static final String[] versionPropertyKeys = {
        "ro.miui.ui.version.name",
        "ro.mi.os.version.name",
        "ro.build.version.oneui",
        "ro.build.version.opporom",
        "ro.build.version.realmeui",
        "ro.vivo.os.version",
        "ro.vivo.os.build.display.id",
        "ro.tranos.version",
        "ro.hios.version",
        "ro.xos.version",
        "ro.build.version.magic",
        "ro.build.version.emui"
    };

    public static final String[] languageCodes = { "th", "vi", "ms", "id", "zh", "ja" };

    // Translations: {key, th, vi, ms, id, zh, ja}
    public static final String[][] translations = {
        // Download UI
        {"DOWNLOADING GAME DATA",     "กำลังดาวน์โหลดข้อมูลเกม","ĐANG TẢI DỮ LIỆU TRÒ CHƠI","MUAT TURUN DATA PERMAINAN","MENGUNDUH DATA GAME","正在下载游戏数据","ゲームデータをダウンロード中"},
        {"checking game data…",       "กำลังตรวจสอบข้อมูลเกม…","đang kiểm tra dữ liệu trò chơi…","menyemak data permainan…","memeriksa data permainan…","正在检查游戏数据……","ゲームデータを確認中…"},
        {"RETRY",                     "ลองอีกครั้ง","THỬ LẠI","CUBA SEMULA","COBA LAGI","重试","再試行"},
        {"Download failed: %s",       "การดาวน์โหลดล้มเหลว: %s","Tải xuống thất bại: %s","Muat turun gagal: %s","Pengunduhan gagal: %s","下载失败： %s","ダウンロード失敗: %s"},
        {"Could not reach the download server.", "ไม่สามารถเชื่อมต่อกับเซิร์ฟเวอร์ดาวน์โหลดได้", "Không thể kết nối đến máy chủ tải xuống.", "Tidak dapat mencapai pelayan muat turun.", "Tidak dapat terhubung ke server unduhan.", "无法连接到下载服务器。", "ダウンロードサーバーに接続できませんでした。"},
        {"Not enough space: need %d GB free.", "พื้นที่ไม่เพียงพอ: ต้องการพื้นที่ว่าง %d GB", "Không đủ dung lượng: cần %d GB trống.", "Ruang tidak mencukupi: memerlukan ruang kosong %d GB.", "Ruang tidak cukup: membutuhkan ruang kosong %d GB.", "空间不足：需要 %d GB 的可用空间。", "空き容量が足りません。 %d GBの空き容量が必要です。"},
        {"downloading part %d/%d",    "กำลังดาวน์โหลดส่วนที่ %d/%d", "đang tải phần %d/%d", "memuat turun bahagian %d/%d", "mengunduh bagian %d/%d", "正在下载第 %d/%d 部分", "パート %d/%d をダウンロード中"},
        {"A data file failed verification repeatedly.", "ไฟล์ข้อมูลไม่ผ่านการตรวจสอบซ้ำหลายครั้ง", "Tệp dữ liệu liên tục không vượt qua được quá trình xác minh.", "Fail data gagal pengesahan berulang kali.", "Verifikasi berkas data berulang kali gagal.", "数据文件多次验证失败。", "データファイルの検証が繰り返し失敗しました。"},
        {"installing part %d/%d",     "กำลังติดตั้งส่วนที่ %d/%d", "đang cài đặt phần %d/%d", "memasang bahagian %d/%d", "memasang bagian %d/%d", "正在安装第 %d/%d 部分", "パート %d/%d をインストール中"},
        {"checking for updates…",     "กำลังตรวจสอบการอัปเดต…", "đang kiểm tra cập nhật…", "menyemak kemas kini…", "memeriksa pembaruan…", "正在检查更新…", "アップデートを確認中…"},
        {"updating game client…",     "กำลังอัปเดตไคลเอนต์เกม…", "đang cập nhật trò chơi…", "mengemas kini klien permainan…", "memperbarui klien game…", "正在更新游戏客户端……", "ゲームクライアントを更新中…"},
        {"connection lost — retrying…", "การเชื่อมต่อขาดหาย — กำลังลองใหม่อีกครั้ง…", "Mất kết nối — đang thử lại…", "sambungan terputus — cuba semula…", "Koneksi terputus — mencoba lagi…", "连接丢失——正在重试……", "接続が切断されました — 再試行中…"},
        {"Mobile data",               "อินเทอร์เน็ตมือถือ", "Dữ liệu di động", "Data mudah alih", "Data seluler", "移动数据", "モバイルデータ"},
        {"The game needs to download %s GB of data. Wi-Fi is recommended.", "\u0e40\u0e01\u0e21\u0e19\u0e35\u0e49\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e02\u0e19\u0e32\u0e14 %s GB \u0e41\u0e19\u0e30\u0e19\u0e33\u0e43\u0e2b\u0e49\u0e43\u0e0a\u0e49 Wi-Fi", "Trò chơi cần tải xuống %s GB dữ liệu. Nên sử dụng Wi-Fi.", "Permainan ini perlu memuat turun data %s GB. Wi-Fi disyorkan.", "Gim ini membutuhkan pengunduhan data sebesar %s GB. Koneksi Wi-Fi disarankan.", "游戏需要下载 %s GB 的数据。建议使用 Wi-Fi。", "このゲームは %s GBのデータをダウンロードする必要があります。Wi-Fi接続を推奨します。"},
        {"Use mobile data",           "ใช้อินเทอร์เน็ตมือถือ", "Sử dụng dữ liệu di động", "Gunakan data mudah alih", "Gunakan data seluler", "使用移动数据", "モバイルデータを使用する"},
        {"Wait for Wi-Fi",            "รอสัญญาณ Wi-Fi", "Chờ kết nối Wi-Fi", "Tunggu Wi-Fi", "Tunggu Wi-Fi", "等待 Wi-Fi 连接", "Wi-Fi接続をお待ちください"},
        {"Waiting for Wi-Fi — connect and tap RETRY.", "กำลังรอสัญญาณ Wi-Fi — เชื่อมต่อแล้วแตะ ลองใหม่ (RETRY)", "Đang chờ kết nối Wi-Fi — hãy kết nối và nhấn THỬ LẠI.", "Menunggu Wi-Fi — sambung dan ketik CUBA SEMULA.", "Menunggu Wi-Fi — sambungkan dan ketuk COBA LAGI.", "正在等待 Wi-Fi 连接——连接后点击“重试”。", "Wi-Fi接続待ちです。接続したら「再試行」をタップしてください。"},

        // Player menu
        {"Whisper",                   "กระซิบ", "Thì thầm", "Bisikan", "Bisik", "私聊", "ウィスパー"},
        {"Report",                    "รายงาน", "Báo cáo", "Lapor", "Laporkan", "举报", "通報"},
        {"Cancel",                    "ยกเลิก", "Hủy", "Batal", "Batal", "取消", "キャンセル"},
        {"Language",                  "ภาษา", "Ngôn ngữ", "Bahasa", "Bahasa", "语言", "言語"},

        // Login screen
        {"WELCOME BACK",              "ยินดีต้อนรับกลับ", "CHÀO MỪNG TRỞ LẠI", "SELAMAT DATANG KEMBALI", "SELAMAT DATANG KEMBALI", "欢迎回来", "おかえりなさい"},
        {"SIGN IN TO CONTINUE",       "เข้าสู่ระบบเพื่อดำเนินการต่อ", "ĐĂNG NHẬP ĐỂ TIẾP TỤC", "LOG MASUK UNTUK TERUSKAN", "MASUK UNTUK MELANJUTKAN", "登录以继续", "ログインして続行"},
        {"Username",                  "ชื่อผู้ใช้", "Tên người dùng", "Nama pengguna", "Nama pengguna", "用户名", "ユーザー名"},
        {"Password",                  "รหัสผ่าน", "Mật khẩu", "Kata Laluan", "Kata sandi", "密码", "パスワード"},
        {"New? Sign up",              "ผู้ใช้ใหม่? สมัครเลย", "Mới? Đăng ký", "Baru? Daftar", "Baru? Daftar", "新用户？注册", "新規登録はこちら"},
        {"LOGIN",                     "เข้าสู่ระบบ", "ĐĂNG NHẬP", "LOG MASUK", "MASUK", "登录", "ログイン"},
        {"Privacy Policy",            "นโยบายความเป็นส่วนตัว", "Chính sách bảo mật", "Dasar Privasi", "Kebijakan Privasi", "隐私政策", "プライバシーポリシー"},
        {"Delete Account",            "ลบบัญชีผู้ใช้", "Xóa tài khoản", "Padam Akaun", "Hapus Akun", "删除账户", "アカウントを削除"},
        {"Delete account on which server?", "ลบบัญชีผู้ใช้บนเซิร์ฟเวอร์ใด?", "Xóa tài khoản trên máy chủ nào?", "Padam akaun di pelayan yang mana?", "Hapus akun di server mana?", "在哪个服务器上删除帐户？", "どのサーバーでアカウントを削除しましたか？"},

        {"Security PIN",              "PIN ความปลอดภัย", "Mã PIN bảo mật", "PIN Keselamatan", "PIN Keamanan", "安全PIN码", "セキュリティPIN"},

        // Delete-account confirmation
        {"Delete Account?",           "ลบบัญชีผู้ใช้?", "Xóa tài khoản?", "Padam Akaun?", "Hapus Akun?", "删除账户？", "アカウントを削除しますか？"},
        {"This permanently deletes your account, characters and items on %s. It cannot be undone. Enter your username, password and security PIN to confirm.", "การดำเนินการนี้จะลบบัญชี ตัวละคร และไอเท็มของคุณบน %s อย่างถาวร ไม่สามารถยกเลิกได้ โปรดป้อนชื่อผู้ใช้ รหัสผ่าน และ PIN ความปลอดภัยเพื่อยืนยัน", "Thao tác này sẽ xóa vĩnh viễn tài khoản, nhân vật và vật phẩm của bạn trên %s. Không thể hoàn tác. Vui lòng nhập tên người dùng, mật khẩu và mã PIN bảo mật để xác nhận.", "Ini akan memadamkan akaun, watak dan item anda di %s secara kekal. Ia tidak boleh dibuat asal. Masukkan nama pengguna, kata laluan dan PIN keselamatan anda untuk mengesahkan.", "Ini akan menghapus akun, karakter, dan item Anda di %s secara permanen. Tindakan ini tidak dapat dibatalkan. Masukkan nama pengguna, kata sandi, dan PIN keamanan Anda untuk konfirmasi.", "此操作将永久删除您在 %s 服务器上的账户、角色和物品，且无法撤销。请输入您的用户名、密码和安全PIN码进行确认。", "%s 上のアカウント、キャラクター、アイテムが完全に削除されます。元に戻すことはできません。ユーザー名、パスワード、セキュリティPINを入力して確認してください。"},
        {"Delete",                    "ลบ", "Xóa", "Padam", "Hapus", "删除", "削除"},
        {"Username, password and security PIN are all required.", "จำเป็นต้องระบุชื่อผู้ใช้ รหัสผ่าน และรหัส PIN เพื่อความปลอดภัย", "Bạn cần cung cấp tên người dùng, mật khẩu và mã PIN bảo mật.", "Nama pengguna, kata laluan dan PIN keselamatan semuanya diperlukan.", "Nama pengguna, kata sandi, dan PIN keamanan semuanya wajib diisi.", "用户名、密码和安全PIN码均为必填项。", "ユーザー名、パスワード、セキュリティPINはすべて必須です。"},
        {"Account Deleted",           "บัญชีถูกลบแล้ว", "Tài khoản đã bị xóa", "Akaun Dipadam", "Akun Dihapus", "账户已删除", "アカウントが削除されました"},
        {"Your account and its data have been permanently deleted.", "บัญชีและข้อมูลของคุณถูกลบอย่างถาวรแล้ว", "Tài khoản và dữ liệu của bạn đã bị xóa vĩnh viễn.", "Akaun anda dan datanya telah dipadamkan secara kekal.", "Akun Anda dan datanya telah dihapus secara permanen.", "您的账户及其数据已被永久删除。", "お客様のアカウントおよびデータは完全に削除されました。"},
        {"The server could not delete the account (HTTP %d).", "เซิร์ฟเวอร์ไม่สามารถลบบัญชีได้ (HTTP %d)", "Máy chủ không thể xóa tài khoản (HTTP %d).", "Pelayan tidak dapat memadam akaun (HTTP %d).", "Server tidak dapat menghapus akun (HTTP %d).", "服务器无法删除帐户（HTTP %d）。", "サーバーはアカウントを削除できませんでした (HTTP %d)。"},
        {"Could not reach the server. Check your connection and try again.", "ไม่สามารถเชื่อมต่อกับเซิร์ฟเวอร์ได้ โปรดตรวจสอบการเชื่อมต่อของคุณแล้วลองใหม่อีกครั้ง", "Không thể kết nối đến máy chủ. Vui lòng kiểm tra kết nối và thử lại.", "Tidak dapat menghubungi pelayan. Semak sambungan anda dan cuba lagi.", "Tidak dapat terhubung ke server. Periksa koneksi Anda dan coba lagi.", "无法连接到服务器。请检查您的网络连接并重试。", "サーバーに接続できませんでした。接続状況を確認して、もう一度お試しください。"},
        {"OK",                        "ตกลง", "OK", "OK", "OK", "确定", "OK"},
        {"Remember Me",               "จดจำฉัน", "Ghi nhớ tôi", "Ingat Saya", "Ingat Saya", "记住我", "ログイン情報を保存"},
        {"Enter username and password.", "ป้อนชื่อผู้ใช้และรหัสผ่าน", "Nhập tên người dùng và mật khẩu.", "Masukkan nama pengguna dan kata laluan.", "Masukkan nama pengguna dan kata sandi.", "请输入用户名和密码。", "ユーザー名とパスワードを入力してください。"},
        {"Invalid credentials.",      "ข้อมูลประจำตัวไม่ถูกต้อง", "Thông tin đăng nhập không hợp lệ.", "Kelayakan tidak sah.", "Kredensial tidak valid.", "凭据无效。", "認証情報が無効です。"},
        {"Login failed (HTTP %d)",    "การเข้าสู่ระบบล้มเหลว (HTTP %d)", "Đăng nhập thất bại (HTTP %d)", "Log masuk gagal (HTTP %d)", "Login gagal (HTTP %d)", "登录失败（HTTP %d）", "ログイン失敗 (HTTP %d)"},
        {"Could not reach the login server.", "ไม่สามารถเชื่อมต่อกับเซิร์ฟเวอร์ล็อกอินได้", "Không thể kết nối đến máy chủ đăng nhập.", "Tidak dapat mencapai pelayan log masuk.", "Tidak dapat terhubung ke server login.", "无法连接到登录服务器。", "ログインサーバーに接続できませんでした。"},
        {"CREATE ACCOUNT",            "สร้างบัญชี", "TẠO TÀI KHOẢN", "BUAT AKAUN", "BUAT AKUN", "创建账户", "アカウント作成"},
        {"PICK YOUR SERVER AND SIGN UP", "เลือกเซิร์ฟเวอร์และลงทะเบียน", "CHỌN MÁY CHỦ VÀ ĐĂNG KÝ", "PILIH PELAYAN ANDA DAN DAFTAR", "PILIH PELAYAN ANDA DAN DAFTAR", "选择服务器并注册", "サーバーを選択して登録してください"},
        {"Email",                     "อีเมล", "Email", "E-mel", "Email", "电子邮件", "メールアドレス"},
        {"Confirm Password",          "ยืนยันรหัสผ่าน", "Xác nhận mật khẩu", "Sahkan Kata Laluan", "Konfirmasi Kata Sandi", "确认密码", "パスワード（確認）"},
        {"Pincode",                   "รหัส PIN", "Mã PIN", "Kod PIN", "Kode PIN", "PIN码", "PINコード"},
        {"Confirm Pincode",           "ยืนยันรหัส PIN", "Xác nhận mã PIN", "Sahkan Kod PIN", "Konfirmasi Kode PIN", "确认PIN码", "PINコード（確認）"},
        {"SIGN UP",                   "สมัครสมาชิก", "ĐĂNG KÝ", "DAFTAR", "DAFTAR", "注册", "登録"},
        {"Back to login",             "กลับสู่หน้าเข้าสู่ระบบ", "Quay lại trang đăng nhập", "Kembali ke log masuk", "Kembali ke halaman login", "返回登录", "ログイン画面に戻る"},
        {"Captcha failed. Please try again.", "การตรวจสอบ CAPTCHA ล้มเหลว โปรดลองอีกครั้ง", "Xác thực Captcha không thành công. Vui lòng thử lại.", "Captcha gagal. Sila cuba lagi.", "Captcha gagal. Silakan coba lagi.", "验证码验证失败，请重试。", "キャプチャ認証に失敗しました。もう一度お試しください。"},
        {"Please fill in all fields.", "โปรดกรอกข้อมูลในทุกช่อง", "Vui lòng điền đầy đủ thông tin vào tất cả các trường.", "Sila isi semua ruangan.", "Mohon isi semua kolom.", "请填写所有字段。", "すべての項目にご記入ください。"},
        {"Passwords do not match.",   "รหัสผ่านไม่ตรงกัน", "Mật khẩu không khớp.", "Kata laluan tidak sepadan.", "Kata sandi tidak cocok.", "密码不匹配。", "パスワードが一致しません。"},
        {"Pincodes do not match.",    "รหัส PIN ไม่ตรงกัน", "Mã PIN không khớp.", "Kod PIN tidak sepadan.", "Kode PIN tidak cocok.", "PIN码不匹配。", "PINコードが一致しません。"},
        {"Pincode must be at least 5 characters.", "รหัส PIN ต้องมีอย่างน้อย 5 ตัว", "Mã PIN phải có ít nhất 5 ký tự.", "Kod PIN mesti sekurang-kurangnya 5 aksara.", "Kode PIN minimal 5 karakter.", "PIN码至少需要5位。", "PINコードは5文字以上必要です。"},
        {"Security Key (6 digits)",   "คีย์ความปลอดภัย (ตัวเลข 6 หลัก)", "Khóa bảo mật (6 chữ số)", "Kunci Keselamatan (6 digit)", "Kunci Keamanan (6 digit)", "安全密钥（6位数字）", "セキュリティキー（数字6桁）"},
        {"Confirm Security Key",      "ยืนยันคีย์ความปลอดภัย", "Xác nhận khóa bảo mật", "Sahkan Kunci Keselamatan", "Konfirmasi Kunci Keamanan", "确认安全密钥", "セキュリティキー（確認）"},
        {"Security keys do not match.", "คีย์ความปลอดภัยไม่ตรงกัน", "Khóa bảo mật không khớp.", "Kunci keselamatan tidak sepadan.", "Kunci keamanan tidak cocok.", "安全密钥不匹配。", "セキュリティキーが一致しません。"},
        {"Security key must be exactly 6 digits.", "คีย์ความปลอดภัยต้องเป็นตัวเลข 6 หลักเท่านั้น", "Khóa bảo mật phải gồm đúng 6 chữ số.", "Kunci keselamatan mesti tepat 6 digit.", "Kunci keamanan harus tepat 6 digit.", "安全密钥必须是6位数字。", "セキュリティキーは数字6桁で入力してください。"},
        {"Security key is too easy. Please choose another.", "คีย์ความปลอดภัยง่ายเกินไป โปรดเลือกใหม่", "Khóa bảo mật quá đơn giản. Vui lòng chọn khóa khác.", "Kunci keselamatan terlalu mudah. Sila pilih yang lain.", "Kunci keamanan terlalu mudah. Silakan pilih yang lain.", "安全密钥过于简单，请更换。", "セキュリティキーが簡単すぎます。別のものを選んでください。"},
        {"Creating account...",       "กำลังสร้างบัญชี...", "Đang tạo tài khoản...", "Mencipta akaun...", "Membuat akun...", "正在创建账户...", "アカウントを作成しています..."},
        {"Network error. Please try again.", "เกิดข้อผิดพลาดเครือข่าย โปรดลองใหม่อีกครั้ง", "Lỗi mạng. Vui lòng thử lại.", "Ralat rangkaian. Sila cuba lagi.", "Terjadi kesalahan jaringan. Silakan coba lagi.", "网络错误，请重试。", "ネットワークエラーが発生しました。もう一度お試しください。"},
        {"Account created! You can now log in.", "สร้างบัญชีเรียบร้อยแล้ว! คุณสามารถเข้าสู่ระบบได้แล้ว", "Tài khoản đã được tạo! Bạn có thể đăng nhập ngay.", "Akaun telah dibuat! Anda kini boleh log masuk.", "Akun telah dibuat! Anda sekarang dapat masuk.", "账户已创建！您现在可以登录了。", "アカウントが作成されました！ログインできるようになりました。"},
        {"Registration failed. Please try again.", "การลงทะเบียนล้มเหลว โปรดลองอีกครั้ง", "Đăng ký không thành công. Vui lòng thử lại.", "Pendaftaran gagal. Sila cuba lagi.", "Pendaftaran gagal. Silakan coba lagi.", "注册失败，请重试。", "登録に失敗しました。もう一度お試しください。"},

        // Settings screen
        {"SETTINGS",                  "การตั้งค่า", "CÀI ĐẶT", "TETAPAN", "PENGATURAN", "设置", "設定"},
        {"DONE",                      "เสร็จสิ้น", "XONG", "SELESAI", "SELESAI", "完成", "完了"},
        {"%d E-Points",               "%d E-Points", "%d E-Points", "%d E-Points", "%d E-Points", "%d E-Points", "%d Eポイント"},
        {"(price loading)",           "(กำลังโหลดราคา)", "(Đang tải giá)", "(pemuatan harga)", "(harga sedang dimuat)", "（价格加载中）", "(価格読み込み中)"},
        {"E-Points top-up is available in the Google Play version of DGames Mobile.",
                                      "สามารถเติม E-Points ได้ในแอป DGames Mobile เวอร์ชัน Google Play", "Bạn có thể nạp điểm E-Points trên phiên bản Google Play của DGames Mobile.", "Tambah nilai E-Points tersedia dalam versi Google Play DGames Mobile.", "Pengisian ulang E-Points tersedia di versi Google Play dari DGames Mobile.", "DGames Mobile 的 Google Play 版本提供 E-Points 充值服务。", "E\u30dd\u30a4\u30f3\u30c8\u306e\u30c1\u30e3\u30fc\u30b8\u306f\u3001Google Play\u7248\u306eDGames Mobile\u3067\u5229\u7528\u53ef\u80fd\u3067\u3059\u3002"},
        {"E-Points Shop",             "ร้าน E-Points", "Cửa hàng E-Points", "Kedai E-Points", "Toko E-Points", "E-Points 商店", "Eポイントショップ"},
        {"Check pending",             "\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e04\u0e49\u0e32\u0e07", "Kiểm tra đang chờ", "Semak tertunda", "Periksa tertunda", "检查待处理", "保留中を確認"},
        {"Checking purchases…",       "กำลังตรวจสอบรายการซื้อ…", "Kiểm tra hàng mua…", "Menyemak pembelian…", "Memeriksa pembelian…", "正在核对购买记录……", "購入内容を確認中…"},
        {"Close",                     "ปิด", "Đóng", "Tutup", "Tutup", "关闭", "閉じる"},
        {"Google Play Billing is not available right now.", "ขณะนี้ Google Play Billing ยังไม่พร้อมให้บริการ", "Hiện tại, tính năng thanh toán trên Google Play chưa khả dụng.", "Pengebilan Google Play tidak tersedia sekarang.", "Google Play Billing saat ini belum tersedia.", "Google Play结算功能目前不可用。", "Google Play課金は現在ご利用いただけません。"},
        {"Log in first.",             "เข้าสู่ระบบก่อน", "Đăng nhập trước.", "Log masuk dahulu.", "Masuk terlebih dahulu.", "请先登录。", "まずログインしてください。"},
        {"Store not ready yet, try again in a moment.", "\u0e23\u0e49\u0e32\u0e19\u0e04\u0e49\u0e32\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e43\u0e2b\u0e49\u0e1a\u0e23\u0e34\u0e01\u0e32\u0e23 \u0e42\u0e1b\u0e23\u0e14\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07\u0e43\u0e19\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07", "Cửa hàng chưa sẵn sàng, vui lòng thử lại sau.", "Kedai belum siap lagi, cuba lagi sebentar lagi.", "Toko belum siap, coba lagi sebentar lagi.", "商店尚未准备就绪，请稍后再试。", "ストアの準備がまだ整っていません。しばらくしてからもう一度お試しください。"},
        {"Could not open Google Play checkout (%d).", "ไม่สามารถเปิดหน้าชำระเงินของ Google Play ได้ (%d)", "Không thể mở trang thanh toán Google Play (%d).", "Tidak dapat membuka pembayaran Google Play (%d).", "Tidak dapat membuka Google Play checkout (%d).", "无法打开 Google Play 结账页面 (%d)。", "Google Playのチェックアウトを開くことができませんでした（%d）。"},
        {"Purchase failed (%d).",     "การซื้อล้มเหลว (%d)", "Giao dịch mua hàng thất bại (%d).", "Pembelian gagal (%d).", "Pembelian gagal (%d).", "购买失败（%d）。", "購入に失敗しました（%d）。"},
        {"Payment pending -- your E-Points arrive once Google confirms it.", "\u0e01\u0e33\u0e25\u0e31\u0e07\u0e14\u0e33\u0e40\u0e19\u0e34\u0e19\u0e01\u0e32\u0e23\u0e0a\u0e33\u0e23\u0e30\u0e40\u0e07\u0e34\u0e19 -- \u0e04\u0e30\u0e41\u0e19\u0e19 E-Points \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e40\u0e21\u0e37\u0e48\u0e2d Google \u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e0a\u0e33\u0e23\u0e30\u0e40\u0e07\u0e34\u0e19\u0e41\u0e25\u0e49\u0e27", "Đang chờ thanh toán -- Điểm E-Points của bạn sẽ được cộng vào tài khoản sau khi Google xác nhận.", "Pembayaran belum selesai -- E-Poin anda akan tiba sebaik sahaja Google mengesahkannya.", "Pembayaran tertunda -- E-Points Anda akan diterima setelah Google mengkonfirmasinya.", "付款待处理——您的电子积分将在 Google 确认后到账。", "お支払いは保留中です。Googleが確認次第、Eポイントが付与されます。"},
        {"Purchase complete. Your E-Points have been updated.", "\u0e01\u0e32\u0e23\u0e0b\u0e37\u0e49\u0e2d\u0e40\u0e2a\u0e23\u0e47\u0e08\u0e2a\u0e21\u0e1a\u0e39\u0e23\u0e13\u0e4c\u0e41\u0e25\u0e49\u0e27 \u0e04\u0e30\u0e41\u0e19\u0e19 E-Points \u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e01\u0e32\u0e23\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e41\u0e25\u0e49\u0e27", "Giao dịch mua hàng hoàn tất. Điểm E-Points của bạn đã được cập nhật.", "Pembelian selesai. Mata E-E anda telah dikemas kini.", "Pembelian selesai. Poin E Anda telah diperbarui.", "购买完成。您的电子积分已更新。", "購入手続きが完了しました。Eポイントが更新されました。"},
        {"Could not reach the server. Your purchase is safe and will finish automatically.", "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้ การซื้อของคุณปลอดภัยและจะดำเนินการเสร็จสิ้นโดยอัตโนมัติ", "Không thể kết nối đến máy chủ. Giao dịch mua hàng của bạn an toàn và sẽ hoàn tất tự động.", "Tidak dapat menghubungi pelayan. Pembelian anda selamat dan akan selesai secara automatik.", "Tidak dapat terhubung ke server. Pembelian Anda aman dan akan selesai secara otomatis.", "无法连接到服务器。您的购买是安全的，将自动完成。", "サーバーに接続できませんでした。ご購入手続きは安全に完了し、自動的に処理されます。"},
        {"Purchase could not be verified.", "ไม่สามารถยืนยันการซื้อได้", "Giao dịch mua hàng không thể được xác minh.", "Pembelian tidak dapat disahkan.", "Pembelian tidak dapat diverifikasi.", "购买记录无法验证。", "購入を確認できませんでした。"},

        // Keep-online session
        {"Stay connected",            "คงการเชื่อมต่อ", "Giữ kết nối", "Kekal bersambung", "Tetap terhubung", "保持连接", "接続を維持"},
        {"DGames Mobile — session connected", "DGames Mobile — การเชื่อมต่อเซสชั่นเสร็จสมบูรณ์แล้ว", "DGames Mobile — phiên kết nối đã được thiết lập", "DGames Mobile — sesi disambungkan", "DGames Mobile — sesi terhubung", "DGames Mobile — 会话已连接", "DGames Mobile - セッション接続済み"},
        {"Keeping your character online (vending/AFK). Tap to return.", "\u0e23\u0e31\u0e01\u0e29\u0e32\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e15\u0e31\u0e27\u0e25\u0e30\u0e04\u0e23\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e43\u0e2b\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e23\u0e30\u0e1a\u0e1a\u0e2d\u0e2d\u0e19\u0e44\u0e25\u0e19\u0e4c (\u0e02\u0e32\u0e22\u0e02\u0e2d\u0e07/\u0e44\u0e21\u0e48\u0e2d\u0e22\u0e39\u0e48\u0e2b\u0e19\u0e49\u0e32\u0e08\u0e2d) \u0e41\u0e15\u0e30\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32", "Giữ nhân vật của bạn trực tuyến (bán hàng/AFK). Chạm để quay lại.", "Mengekalkan watak anda dalam talian (jual beli/AFK). Ketik untuk kembali.", "Menjaga karakter Anda tetap online (berjualan/AFK). Ketuk untuk kembali.", "保持角色在线（售货/挂机）。点击返回。", "キャラクターをオンライン状態に保つ（販売／放置）。タップして戻る。"},
        {"Stop",                      "หยุด", "Dừng", "Berhenti", "Berhenti", "停止", "停止"},
        // ---- Settings tab categories ----
        {"General", "ทั่วไป", "Chung", "Umum", "Umum", "常规", "一般"},
        {"Device", "อุปกรณ์", "Thiết bị", "Peranti", "Perangkat", "设备", "デバイス"},
        {"Compatibility", "ความเข้ากันได้", "Khả năng tương thích", "Keserasian", "Kesesuaian", "兼容性", "互換性"},
        {"Game Options", "ตัวเลือกเกม", "Tùy chọn trò chơi", "Pilihan Permainan", "Opsi Permainan", "游戏选项", "ゲームオプション"},
        {"Controls", "การควบคุม", "Điều khiển", "Kawalan", "Kontrol", "控制", "操作"},
        {"App Settings", "การตั้งค่าแอป", "Cài đặt ứng dụng", "Tetapan Aplikasi", "Pengaturan Aplikasi", "应用设置", "アプリ設定"},

        // ---- Settings section headers ----
        {"Display", "การแสดงผล", "Hiển thị", "Paparan", "Tampilan", "显示", "画面"},
        {"Resolution", "ความละเอียด", "Độ phân giải", "Resolusi", "Resolusi", "分辨率", "解像度"},
        {"Game render resolution", "ความละเอียดในการแสดงผลเกม", "Độ phân giải hiển thị trò chơi", "Resolusi pemaparan permainan", "Resolusi rendering game", "游戏渲染分辨率", "ゲームレンダリング解像度"},
        {"Render", "การเรนเดอร์", "Kết xuất", "Render", "Render", "渲染", "レンダリング"},
        {"Standard follows the screen's point size; High renders at full device pixels", "โหมดมาตรฐานจะแสดงผลตามขนาดพิกเซลของหน้าจอ ส่วนโหมดสูงจะแสดงผลเต็มพิกเซลของอุปกรณ์", "Chế độ Standard tuân theo kích thước điểm ảnh của màn hình; chế độ High hiển thị ở độ phân giải tối đa của thiết bị.", "Standard mengikut saiz titik skrin; Paparan tinggi pada piksel peranti penuh", "Mode Standar mengikuti ukuran piksel layar; Mode Tinggi menampilkan gambar dengan piksel penuh perangkat.", "标准模式遵循屏幕像素大小；高分辨率模式则以设备全像素渲染。", "標準設定は画面のポイントサイズに従います。高設定はデバイスのフルピクセルでレンダリングされます。"},
        {"Standard", "มาตรฐาน", "Tiêu chuẩn", "Piawai", "Standar", "标准", "標準"},
        {"High", "สูง", "Cao", "Tinggi", "Tinggi", "高", "高"},
        {"UI Size", "ขนาด UI", "Kích thước giao diện người dùng", "Saiz UI", "Ukuran UI", "用户界面大小", "UIサイズ"},
        {"Overall size of the game interface (100% = standard)", "ขนาดโดยรวมของหน้าจอแสดงผลในเกม (100% = ขนาดมาตรฐาน)", "Kích thước tổng thể của giao diện trò chơi (100% = tiêu chuẩn)", "Saiz keseluruhan antara muka permainan (100% = standard)", "Ukuran keseluruhan antarmuka game (100% = standar)", "游戏界面整体尺寸（100% = 标准）", "ゲームインターフェースの全体サイズ（100％＝標準）"},
        {"Memory Usage", "การใช้งานหน่วยความจำ", "Mức sử dụng bộ nhớ", "Penggunaan Memori", "Penggunaan Memori", "内存使用情况", "メモリ使用量"},
        {"High is sharpest; use a lower setting if the game closes itself in crowded maps", "การตั้งค่าระดับสูงให้ภาพคมชัดที่สุด หากเกมมีปัญหาภาพมืดในแผนที่ที่มีผู้คนหนาแน่น ให้ใช้การตั้งค่าที่ต่ำกว่า", "Độ phân giải cao nhất cho hình ảnh sắc nét nhất; hãy sử dụng thiết lập thấp hơn nếu trò chơi bị giật lag khi ở trong các bản đồ đông người.", "Tinggi adalah paling tajam; gunakan tetapan yang lebih rendah jika permainan ditutup sendiri dalam peta yang sesak", "Pengaturan tertinggi menghasilkan ketajaman terbaik; gunakan pengaturan yang lebih rendah jika game menutup sendiri di peta yang ramai.", "高画质最清晰；如果游戏画面过于密集，请使用较低的画质设置。", "最高設定が最も鮮明です。混雑したマップでゲームが閉じてしまう場合は、低めの設定を使用してください。"},
        {"Medium", "ปานกลาง", "Trung bình", "Sederhana", "Sedang", "中", "中"},
        {"Low", "ต่ำ", "Thấp", "Rendah", "Rendah", "低", "低"},
        {"Show FPS", "แสดง FPS", "Hiển thị FPS", "Tunjukkan FPS", "Tampilkan FPS", "显示帧率", "FPSを表示"},
        {"Display frame rate with the map and clock (lower-left)", "\u0e41\u0e2a\u0e14\u0e07\u0e2d\u0e31\u0e15\u0e23\u0e32\u0e40\u0e1f\u0e23\u0e21\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e01\u0e31\u0e1a\u0e41\u0e1c\u0e19\u0e17\u0e35\u0e48\u0e41\u0e25\u0e30\u0e19\u0e32\u0e2c\u0e34\u0e01\u0e32 (\u0e21\u0e38\u0e21\u0e25\u0e48\u0e32\u0e07\u0e0b\u0e49\u0e32\u0e22)", "Hiển thị tốc độ khung hình cùng với bản đồ và đồng hồ (góc dưới bên trái)", "Paparkan kadar bingkai dengan peta dan jam (kiri bawah)", "Tampilkan kecepatan bingkai (frame rate) dengan peta dan jam (kiri bawah)", "在地图和时钟（左下角）上显示帧速率", "地図と時計（左下）とともにフレームレートを表示します。"},
        {"Off", "ปิด", "Tắt", "Mati", "Mati", "关", "オフ"},
        {"On", "เปิด", "Bật", "Hidup", "Nyala", "开", "オン"},
        {"PC Mode", "โหมดพีซี", "Chế độ PC", "Mod PC", "Mode PC", "PC模式", "PCモード"},
        {"Use the desktop (PC) interface instead of the mobile touch UI", "\u0e43\u0e0a\u0e49\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e1a\u0e19\u0e40\u0e14\u0e2a\u0e01\u0e4c\u0e17\u0e47\u0e2d\u0e1b (\u0e1e\u0e35\u0e0b\u0e35) \u0e41\u0e17\u0e19\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e43\u0e0a\u0e49\u0e41\u0e1a\u0e1a\u0e2a\u0e31\u0e21\u0e1c\u0e31\u0e2a\u0e1a\u0e19\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d", "Hãy sử dụng giao diện máy tính để bàn (PC) thay vì giao diện cảm ứng trên thiết bị di động.", "Gunakan antara muka desktop (PC) dan bukannya UI sentuh mudah alih", "Gunakan antarmuka desktop (PC) alih-alih antarmuka sentuh seluler.", "请使用桌面（PC）界面，而非移动触控界面。", "モバイルのタッチUIではなく、デスクトップ（PC）インターフェースを使用してください。"},
        {"Language for all in-game text", "ภาษาสำหรับข้อความทั้งหมดในเกม", "Ngôn ngữ cho tất cả văn bản trong trò chơi", "Bahasa untuk semua teks dalam permainan", "Bahasa untuk semua teks dalam game.", "游戏内所有文本的语言", "ゲーム内のすべてのテキストの言語"},
        {"Power", "พลังงาน", "Nguồn điện", "Kuasa", "Daya", "电源", "電源"},
        {"Power Profile", "โปรไฟล์พลังงาน", "Hồ sơ nguồn điện", "Profil Kuasa", "Profil Daya", "电源配置", "電源プロファイル"},
        {"Adjusts how the app uses your CPU and GPU -- performance, battery and heat", "ปรับวิธีการใช้งาน CPU และ GPU ของแอป -- ประสิทธิภาพ แบตเตอรี่ และความร้อน", "Điều chỉnh cách ứng dụng sử dụng CPU và GPU của bạn -- hiệu năng, thời lượng pin và nhiệt độ.", "Melaraskan cara aplikasi menggunakan CPU dan GPU anda -- prestasi, bateri dan haba", "Mengatur cara aplikasi menggunakan CPU dan GPU Anda -- performa, baterai, dan panas.", "调整应用对 CPU 和 GPU 的使用方式——影响性能、电池续航和发热量。", "アプリがCPUとGPUを使用する方法を調整します（パフォーマンス、バッテリー、発熱）。"},
        {"Balanced", "สมดุล", "Cân bằng", "Seimbang", "Seimbang", "均衡", "バランス"},
        {"Performance", "ประสิทธิภาพ", "Hiệu năng", "Prestasi", "Performa", "性能", "パフォーマンス"},
        {"FPS Limit", "ขีดจำกัด FPS", "Giới hạn FPS", "Had FPS", "Batas FPS", "FPS限制", "FPS制限"},
        {"Auto runs 60 FPS while playing, 30 when idle to save battery", "ตั้งค่าอัตโนมัติให้แสดงผล 60 เฟรมต่อวินาทีขณะเล่นเกม และ 30 เฟรมต่อวินาทีเมื่อไม่ได้ใช้งาน เพื่อประหยัดแบตเตอรี่", "Chế độ tự động chạy 60 FPS khi chơi game, 30 FPS khi không hoạt động để tiết kiệm pin.", "Auto menjalankan 60 FPS semasa bermain, 30 apabila melahu untuk menjimatkan bateri", "Mode otomatis berjalan pada 60 FPS saat bermain, dan 30 FPS saat idle untuk menghemat baterai.", "游戏时自动以 60 帧运行，待机时以 30 帧运行以节省电量", "自動設定では、プレイ中は60FPS、アイドル時はバッテリー節約のため30FPSで動作します。"},
        {"60 FPS", "60 FPS", "60 FPS", "60 FPS", "60 FPS", "60 FPS", "60 FPS"},
        {"30 FPS", "30 FPS", "30 FPS", "30 FPS", "30 FPS", "30 FPS", "30 FPS"},
        {"Uncapped", "ไม่จำกัด", "Không giới hạn", "Tanpa had", "Tanpa batas", "不设上限", "上限なし"},
        {"Auto", "อัตโนมัติ", "T\u01b0\u0323 \u0111\u00f4\u0323ng", "Auto", "Otomatis", "自动", "自動"},

        // ---- Graphics quality section ----
        {"Graphics", "กราฟิก", "Đồ họa", "Grafik", "Grafik", "图形", "グラフィック"},
        {"Texture Filter", "ตัวกรองพื้นผิว", "Bộ lọc kết cấu", "Penapis Tekstur", "Filter Tekstur", "纹理滤镜", "テクスチャフィルター"},
        {"Sharpness of textures viewed at an angle", "ความคมชัดของพื้นผิวเมื่อมองจากมุมต่างๆ", "Độ sắc nét của các chi tiết khi nhìn từ một góc độ nhất định.", "Ketajaman tekstur dilihat pada sudut", "Ketajaman tekstur yang dilihat dari sudut tertentu", "从一定角度观察纹理的清晰度", "斜めから見たときの質感の鮮明さ"},
        {"Trilinear", "ไตรลิเนียร์", "Trilinear", "Trilinear", "Trilinear", "三线性", "トライリニア"},
        {"AF 2x", "AF 2x", "AF 2x", "AF 2x", "AF 2x", "AF 2x", "AF 2x"},
        {"AF 4x", "AF 4x", "AF 4x", "AF 4x", "AF 4x", "AF 4x", "AF 4x"},
        {"AF 8x", "AF 8x", "AF 8x", "AF 8x", "AF 8x", "AF 8x", "AF 8x"},
        {"AF 16x", "AF 16x", "AF 16x", "AF 16x", "AF 16x", "AF 16x", "AF 16x"},
        {"Graphics Preset", "พรีเซ็ตกราฟิก", "Cấu hình đồ họa", "Pratetap Grafik", "Preset Grafis", "图形预设", "グラフィックプリセット"},
        {"How aggressively distant characters and effects are trimmed", "ระดับการลดรายละเอียดตัวละครและเอฟเฟกต์ที่อยู่ไกล", "Mức độ cắt giảm nhân vật và hiệu ứng ở xa", "Bagaimana watak dan kesan yang jauh secara agresif dipangkas", "Seberapa agresif karakter dan efek jarak jauh dipangkas.", "对远处角色和特效的裁减程度", "遠くのキャラクターや効果をどの程度省略するか"},
        {"Custom", "กำหนดเอง", "Tùy chỉnh", "Tersuai", "Kustom", "自定义", "カスタム"},
        {"Quality", "คุณภาพ", "Chất lượng", "Kualiti", "Kualitas", "质量", "品質"},
        {"Smooth", "ลื่นไหล", "Mượt", "Lancar", "Mulus", "流畅", "スムーズ"},
        {"Character Shadows", "เงาตัวละคร", "Bóng nhân vật", "Bayang-bayang Watak", "Bayangan Karakter", "角色阴影", "キャラクターの影"},
        {"Shadow quality under characters", "คุณภาพเงาใต้ตัวละคร", "Chất lượng bóng đổ dưới các nhân vật", "Kualiti bayangan di bawah watak", "Kualitas bayangan di bawah karakter", "角色下方的阴影质量", "キャラクターの足元の影の品質"},
        {"Med", "กลาง", "TB", "Sederhana", "Sedang", "中", "中"},
        {"Ground Shadows", "เงาบนพื้น", "Bóng đổ trên mặt đất", "Bayang-bayang Tanah", "Bayangan di Tanah", "地面阴影", "地面の影"},
        {"Shadows cast on terrain", "เงาที่ทอดลงบนพื้นดิน", "Bóng đổ trên địa hình", "Bayang-bayang yang terpancar di atas muka bumi", "Bayangan yang terpantul di permukaan tanah", "投射在地形上的阴影", "地形に映る影"},
        {"Glow Effects", "เอฟเฟ็กต์เรืองแสง", "Hiệu ứng phát sáng", "Kesan Cahaya", "Efek Cahaya", "发光效果", "グロー効果"},
        {"Bloom and glow rendering", "การเรนเดอร์ภาพแบบ Bloom and Glow", "Hiệu ứng ánh sáng và rực rỡ", "Pemaparan mekar dan bercahaya", "Rendering bloom dan glow", "光晕和发光渲染", "ブルームとグローのレンダリング"},
        {"Post Processing", "โพสต์โปรเซสซิง", "Xử lý hậu kỳ", "Pemprosesan Pasca", "Pemrosesan Pasca", "后期处理", "ポストプロセス"},
        {"Screen-space effects (color grading, etc.)", "เอฟเฟ็กต์บนหน้าจอ (การปรับโทนสี ฯลฯ)", "Các hiệu ứng trên màn hình (chỉnh màu, v.v.)", "Kesan ruang skrin (penggredan warna, dsb.)", "Efek ruang layar (penyesuaian warna, dll.)", "屏幕空间效果（色彩分级等）", "画面空間効果（カラーグレーディングなど）"},
        {"Reflections", "การสะท้อน", "Phản chiếu", "Refleksi", "Refleksi", "反射", "反射"},
        {"Water and surface reflections", "น้ำและภาพสะท้อนบนพื้นผิว", "Sự phản chiếu của nước và bề mặt", "Pantulan air dan permukaan", "Air dan pantulan permukaan", "水面及水面反射", "水面と水面の反射"},
        {"Water Refraction", "การหักเหของน้ำ", "Khúc xạ nước", "Pembiasan Air", "Pembiasan Air", "水的折射", "水の屈折"},
        {"Refraction through water surfaces", "การหักเหของแสงผ่านผิวน้ำ", "Khúc xạ qua mặt nước", "Pembiasan melalui permukaan air", "Pembiasan melalui permukaan air", "水面折射", "水面による屈折"},
        {"Draw Distance", "ระยะการมองเห็น", "Khoảng cách hiển thị", "Jarak Paparan", "Jarak Pandang", "绘制距离", "描画距離"},
        {"How far objects are rendered", "ระยะการแสดงผลของวัตถุ", "Mức độ hiển thị của các đối tượng", "Sejauh mana objek dipaparkan", "Seberapa jauh objek ditampilkan", "物体渲染的范围有多广", "オブジェクトがどの程度までレンダリングされるか"},
        {"Near", "ใกล้", "Gần", "Dekat", "Dekat", "近", "近"},
        {"Mid", "กลาง", "Giữa", "Sederhana", "Sedang", "中", "中"},
        {"Far", "ไกล", "Xa", "Jauh", "Jauh", "远", "遠"},
        {"Skin Detail", "รายละเอียดผิว", "Chi tiết da", "Butiran Kulit", "Detail Kulit", "皮肤细节", "肌のディテール"},
        {"Character texture quality", "คุณภาพพื้นผิวตัวละคร", "Chất lượng kết cấu nhân vật", "Kualiti tekstur watak", "Kualitas tekstur karakter", "角色纹理质量", "キャラクターテクスチャの品質"},
        {"Simple Characters", "ตัวละครแบบง่าย", "Nhân vật đơn giản", "Watak Ringkas", "Karakter Sederhana", "简化角色", "簡易キャラクター"},
        {"Reduced character detail for performance", "\u0e25\u0e14\u0e23\u0e32\u0e22\u0e25\u0e30\u0e40\u0e2d\u0e35\u0e22\u0e14\u0e15\u0e31\u0e27\u0e25\u0e30\u0e04\u0e23\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e1b\u0e23\u0e30\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e20\u0e32\u0e1e", "Giảm chi tiết nhân vật để tăng hiệu năng", "Butiran watak yang dikurangkan untuk prestasi", "Detail karakter dikurangi untuk meningkatkan performa.", "降低角色细节以提升性能", "パフォーマンスのためキャラクターの細部を減らします"},
        {"Skill Effects", "\u0e40\u0e2d\u0e1f\u0e40\u0e1f\u0e01\u0e15\u0e4c\u0e2a\u0e01\u0e34\u0e25", "Hiệu ứng kỹ năng", "Kesan Kemahiran", "Efek Keterampilan", "技能效果", "スキル効果"},
        {"Visual effects for skills and abilities", "\u0e40\u0e2d\u0e1f\u0e40\u0e1f\u0e01\u0e15\u0e4c\u0e20\u0e32\u0e1e\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e17\u0e31\u0e01\u0e29\u0e30\u0e41\u0e25\u0e30\u0e04\u0e27\u0e32\u0e21\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16", "Hiệu ứng hình ảnh minh họa cho kỹ năng và khả năng", "Kesan visual untuk kemahiran dan kebolehan", "Efek visual untuk keterampilan dan kemampuan", "技能和能力的视觉效果", "スキルや能力を表す視覚効果"},
        {"Shown", "แสดง", "Đã hiển thị", "Ditunjukkan", "Ditampilkan", "显示", "表示"},
        {"Hidden", "ซ่อน", "Ẩn", "Tersembunyi", "Tersembunyi", "隐藏", "非表示"},
        {"Buff Effects", "\u0e40\u0e2d\u0e1f\u0e40\u0e1f\u0e01\u0e15\u0e4c\u0e1a\u0e31\u0e1f", "Hiệu ứng tăng cường", "Kesan Penguat", "Efek Peningkatan", "增益效果", "バフ効果"},
        {"Visual effects for active buffs", "\u0e40\u0e2d\u0e1f\u0e40\u0e1f\u0e01\u0e15\u0e4c\u0e20\u0e32\u0e1e\u0e2a\u0e33\u0e2b\u0e23\u0e31\u0e1a\u0e1a\u0e31\u0e1f\u0e17\u0e35\u0e48\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e2d\u0e22\u0e39\u0e48", "Hiệu ứng hình ảnh cho các hiệu ứng tăng cường đang hoạt động", "Kesan visual untuk buff aktif", "Efek visual untuk buff aktif", "主动增益效果的视觉特效", "アクティブバフの視覚効果"},

        // ---- Touch control section ----
        {"Touch Gestures", "ท่าทางสัมผัส", "Cử chỉ chạm", "Gerak Isyarat Sentuh", "Gerakan Sentuhan", "触摸手势", "タッチジェスチャー"},
        {"Touch Animation", "แอนิเมชันแบบสัมผัส", "Hoạt ảnh cảm ứng", "Animasi Sentuh", "Animasi Sentuh", "触摸动画", "タッチアニメーション"},
        {"Show a ripple of the click area on tap", "แสดงระลอกคลื่นของบริเวณที่คลิกเมื่อแตะ", "Hiển thị hiệu ứng gợn sóng của vùng nhấp chuột khi chạm vào.", "Tunjukkan riak kawasan klik semasa diketik", "Tampilkan efek riak pada area yang diklik saat disentuh.", "点击时显示点击区域的涟漪", "タップ時にクリック領域に波紋を表示する"},
        {"Animation Style", "สไตล์แอนิเมชั่น", "Phong cách hoạt hình", "Gaya Animasi", "Gaya Animasi", "动画风格", "アニメーションスタイル"},
        {"Ripple (circle) or Sparkle (magic)", "ระลอกคลื่น (วงกลม) หรือ ประกายระยิบระยับ (เวทมนตร์)", "Gợn sóng (hình tròn) hoặc Lấp lánh (ma thuật)", "Riak (bulatan) atau Kilauan (sihir)", "Riak (lingkaran) atau Kilauan (sihir)", "涟漪（圆圈）或闪耀（魔法）", "波紋（円）またはきらめき（魔法）"},
        {"Ripple", "ระลอกคลื่น", "Gợn sóng", "Riak", "Riak", "波纹", "リップル"},
        {"Sparkle", "ประกายระยิบระยับ", "Lấp lánh", "Berkilau", "Berkilau", "火花", "キラキラ"},
        {"Touch Animation Opacity", "ความทึบของแอนิเมชั่นสัมผัส", "Độ mờ của hiệu ứng chạm", "Kelegapan Animasi Sentuh", "Opasitas Animasi Sentuh", "触摸动画不透明度", "タッチアニメーションの不透明度"},
        {"How solid the touch effect looks", "เอฟเฟ็กต์การสัมผัสดูสมจริงมาก", "Hiệu ứng chạm trông thật chắc chắn.", "Betapa kukuhnya kesan sentuhan itu", "Seberapa solid efek sentuhannya terlihat", "触摸效果看起来多么逼真", "タッチ効果の質感はどれほどリアルに見えるか"},

        // ---- Audio section ----
        {"Sound", "เสียง", "Âm thanh", "Bunyi", "Suara", "声音", "音"},
        {"Background Music", "เพลงประกอบ", "Nhạc nền", "Muzik Latar Belakang", "Musik Latar Belakang", "背景音乐", "BGM"},
        {"Launcher background music", "เพลงประกอบตัวเรียกใช้งาน", "nhạc nền trình khởi chạy", "Muzik latar pelancar", "Musik latar peluncur", "启动器背景音乐", "ランチャーのBGM"},
        {"Keep Music Playing", "เล่นเพลงต่อเนื่อง", "Tiếp tục phát nhạc", "Teruskan Memainkan Muzik", "Terus Putar Musik", "持续播放音乐", "音楽を再生し続ける"},
        {"Game music keeps playing when the app is hidden or the phone is locked", "เพลงประกอบเกมจะยังคงเล่นต่อไปแม้ว่าแอปจะถูกซ่อนหรือโทรศัพท์จะถูกล็อกอยู่", "Nhạc trong game vẫn tiếp tục phát khi ứng dụng bị ẩn hoặc điện thoại bị khóa.", "Muzik permainan terus dimainkan apabila aplikasi disembunyikan atau telefon dikunci", "Musik game tetap diputar meskipun aplikasi disembunyikan atau ponsel terkunci.", "即使应用被隐藏或手机处于锁定状态，游戏音乐仍会继续播放。", "アプリを非表示にしたり、電話をロックしたりしても、ゲームの音楽が再生され続ける。"},
        {"Sound Effects", "\u0e40\u0e2d\u0e1f\u0e40\u0e1f\u0e01\u0e15\u0e4c\u0e40\u0e2a\u0e35\u0e22\u0e07", "Hiệu ứng âm thanh", "Kesan Bunyi", "Efek Suara", "音效", "効果音"},
        {"UI click and notification sounds", "เสียงคลิก UI และเสียงแจ้งเตือน", "Âm thanh nhấp chuột giao diện người dùng và âm thanh thông báo", "Bunyi klik dan pemberitahuan UI", "Suara klik UI dan notifikasi", "界面点击和通知声音", "UIクリック音と通知音"},
        {"Click Sound", "เสียงคลิก", "Âm thanh click", "Bunyi Klik", "Suara Klik", "点击声", "クリック音"},
        {"Sound played when tapping buttons", "มีเสียงเล่นเมื่อกดปุ่ม", "Âm thanh phát ra khi nhấn các nút", "Bunyi dimainkan semasa mengetik butang", "Suara diputar saat menekan tombol.", "点击按钮时播放声音", "ボタンをタップすると音が鳴る"},
        {"Click 1", "คลิก 1", "Click 1", "Klik 1", "Klik 1", "点击 1", "クリック1"},
        {"Click 2", "คลิก 2", "Click 2", "Klik 2", "Klik 2", "点击 2", "クリック2"},
        {"Click 3", "คลิก 3", "Click 3", "Klik 3", "Klik 3", "点击 3", "クリック3"},

        // ---- Sign-in ----
        {"SIGNING IN…",               "กำลังเข้าสู่ระบบ…", "ĐANG ĐĂNG NHẬP…", "LOG MASUK…", "MASUK…", "正在登录…", "ログイン中…"},
        {"Enter your username and password.", "ป้อนชื่อผู้ใช้และรหัสผ่านของคุณ", "Nhập tên người dùng và mật khẩu của bạn.", "Masukkan nama pengguna dan kata laluan anda.", "Masukkan nama pengguna dan kata sandi Anda.", "请输入您的用户名和密码。", "ユーザー名とパスワードを入力してください。"},
        {"Invalid username or password.", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", "Tên người dùng hoặc mật khẩu không hợp lệ.", "Nama pengguna atau kata laluan tidak sah.", "Nama pengguna atau kata sandi tidak valid.", "用户名或密码无效。", "ユーザー名またはパスワードが無効です。"},
        {"Login failed (%ld).",       "การเข้าสู่ระบบล้มเหลว (%ld)", "Đăng nhập thất bại (%ld).", "Log masuk gagal (%ld).", "Login gagal (%ld).", "登录失败（%ld）。", "ログインに失敗しました（%ld）。"},

        // ---- Account deletion ----
        {"Which server is this account on?", "บัญชีนี้ใช้งานอยู่บนเซิร์ฟเวอร์ใด?", "Tài khoản này thuộc máy chủ nào?", "Akaun ini digunakan di pelayan mana?", "Akun ini terhubung ke server mana?", "这个账号在哪个服务器上？", "このアカウントはどのサーバーにありますか？"},
        {"This permanently deletes your account, characters and items on %@. It cannot be undone. Enter your username, password and security PIN to confirm.", "การดำเนินการนี้จะลบบัญชี ตัวละคร และไอเท็มของคุณบน %@ อย่างถาวร ไม่สามารถยกเลิกได้ โปรดป้อนชื่อผู้ใช้ รหัสผ่าน และ PIN ความปลอดภัยเพื่อยืนยัน", "Thao tác này sẽ xóa vĩnh viễn tài khoản, nhân vật và vật phẩm của bạn trên %@. Không thể hoàn tác. Vui lòng nhập tên người dùng, mật khẩu và mã PIN bảo mật để xác nhận.", "Ini akan memadamkan akaun, watak dan item anda di %@ secara kekal. Ia tidak boleh dibuat asal. Masukkan nama pengguna, kata laluan dan PIN keselamatan anda untuk mengesahkan.", "Ini akan menghapus akun, karakter, dan item Anda di %@ secara permanen. Tindakan ini tidak dapat dibatalkan. Masukkan nama pengguna, kata sandi, dan PIN keamanan Anda untuk konfirmasi.", "此操作将永久删除您在 %@ 服务器上的账户、角色和物品，且无法撤销。请输入您的用户名、密码和安全PIN码进行确认。", "%@ 上のアカウント、キャラクター、アイテムが完全に削除されます。元に戻すことはできません。ユーザー名、パスワード、セキュリティPINを入力して確認してください。"},
        {"Enter your username, password and security PIN.", "ป้อนชื่อผู้ใช้ รหัสผ่าน และรหัส PIN รักษาความปลอดภัยของคุณ", "Nhập tên người dùng, mật khẩu và mã PIN bảo mật của bạn.", "Masukkan nama pengguna, kata laluan dan PIN keselamatan anda.", "Masukkan nama pengguna, kata sandi, dan PIN keamanan Anda.", "请输入您的用户名、密码和安全PIN码。", "ユーザー名、パスワード、セキュリティPINを入力してください。"},
        {"Wrong username or password.", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", "Tên người dùng hoặc mật khẩu không chính xác.", "Nama pengguna atau kata laluan salah.", "Nama pengguna atau kata sandi salah.", "用户名或密码错误。", "ユーザー名またはパスワードが間違っています。"},
        {"Deletion failed (%ld).",    "การลบไม่สำเร็จ (%ld)", "Quá trình xóa thất bại (%ld).", "Pemadaman gagal (%ld).", "Penghapusan gagal (%ld).", "删除失败（%ld）。", "削除に失敗しました（%ld）。"},
        {"Could Not Delete",          "ไม่สามารถลบได้", "Không thể xóa", "Tidak Dapat Padam", "Tidak Dapat Menghapus", "无法删除", "削除できませんでした"},

        // ---- System info ----
        {"Phone Model",               "รุ่นโทรศัพท์", "Mẫu điện thoại", "Model Telefon", "Model Ponsel", "手机型号", "端末モデル"},
        {"System Version",            "เวอร์ชันระบบ", "Phiên bản hệ thống", "Versi Sistem", "Versi Sistem", "系统版本", "システムバージョン"},
        {"Screen Resolution",         "ความละเอียดหน้าจอ", "Độ phân giải màn hình", "Resolusi Skrin", "Resolusi Layar", "屏幕分辨率", "画面解像度"},
        {"Screen Points",             "จุดหน้าจอ", "Điểm trên màn hình", "Titik Skrin", "Poin Layar", "屏幕点", "画面ポイント"},
        {"Hardware",                  "ฮาร์ดแวร์", "Phần cứng", "Perkakasan", "Perangkat keras", "硬件", "ハードウェア"},

        // ---- Account management ----
        {"Account",                   "บัญชี", "Tài khoản", "Akaun", "Akun", "账户", "アカウント"},
        {"Deleting your account removes your characters and data permanently.", "การลบบัญชีของคุณจะลบตัวละครและข้อมูลของคุณอย่างถาวร", "Việc xóa tài khoản sẽ xóa vĩnh viễn các nhân vật và dữ liệu của bạn.", "Memadam akaun anda akan mengalih keluar watak dan data anda secara kekal.", "Menghapus akun Anda akan menghapus karakter dan data Anda secara permanen.", "删除账号会永久移除您的角色和数据。", "アカウントを削除すると、キャラクターとデータは完全に削除されます。"},

        {"Whisper %@",                "กระซิบ %@", "Thì thầm %@", "Bisik %@", "Bisik %@", "私聊 %@", "ウィスパー %@"},
        {"waiting for network…",       "กำลังรอการเชื่อมต่อเครือข่าย…", "Đang chờ kết nối mạng…", "menunggu rangkaian…", "Menunggu jaringan…", "正在等待网络连接…", "ネットワーク接続待ち…"},
        {"Could not store the downloaded file.", "ไม่สามารถบันทึกไฟล์ที่ดาวน์โหลดได้", "Không thể lưu trữ tệp đã tải xuống.", "Tidak dapat menyimpan fail yang dimuat turun.", "File yang diunduh tidak dapat disimpan.", "无法保存下载的文件。", "ダウンロードしたファイルを保存できませんでした。"},
        {"Could not install a data file (see log).", "ไม่สามารถติดตั้งไฟล์ข้อมูลได้ (โปรดดูบันทึก)", "Không thể cài đặt tệp dữ liệu (xem nhật ký).", "Tidak dapat memasang fail data (lihat log).", "Tidak dapat menginstal berkas data (lihat log).", "无法安装数据文件（请参阅日志）。", "データファイルをインストールできませんでした（ログを参照してください）。"},
        {"Could not finish the install.", "ไม่สามารถทำการติดตั้งให้เสร็จสมบูรณ์ได้", "Không thể hoàn tất quá trình cài đặt.", "Tidak dapat menyelesaikan pemasangan.", "Instalasi tidak dapat diselesaikan.", "安装失败。", "インストールを完了できませんでした。"},
        {"connection lost — retrying in %ds", "การเชื่อมต่อขาดหาย — กำลังลองใหม่ใน %ds", "Kết nối bị mất — đang thử lại trong %ds", "sambungan terputus — cuba semula dalam %ds", "Koneksi terputus — mencoba lagi di %ds", "连接丢失——正在 %d秒后重试", "接続が切断されました — %d秒後に再試行します"},
        {"connection stalled — retrying in %ds", "การเชื่อมต่อหยุดชะงัก — กำลังลองใหม่ใน %ds", "Kết nối bị gián đoạn — đang thử lại trong %ds", "sambungan terhenti — cuba semula dalam %d", "Koneksi terputus — mencoba lagi dalam %ds", "连接中断——正在 %d秒后重试", "接続が停止しました — %d秒後に再試行します"},
        {"The download keeps stalling. Check your connection and tap RETRY.", "\u0e01\u0e32\u0e23\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e22\u0e38\u0e14\u0e0a\u0e30\u0e07\u0e31\u0e01\u0e2d\u0e22\u0e39\u0e48\u0e40\u0e23\u0e37\u0e48\u0e2d\u0e22\u0e46 \u0e42\u0e1b\u0e23\u0e14\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a\u0e01\u0e32\u0e23\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13\u0e41\u0e25\u0e49\u0e27\u0e41\u0e15\u0e30 \u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07", "Quá trình tải xuống bị gián đoạn. Vui lòng kiểm tra kết nối và nhấn THỬ LẠI.", "Muat turun asyik terhenti. Periksa sambungan anda dan ketik CUBA SEMULA.", "Unduhan terus terhenti. Periksa koneksi Anda dan ketuk COBA LAGI.", "下载一直卡住。请检查您的网络连接并点击“重试”。", "ダウンロードが何度も停止します。接続状況を確認し、「再試行」をタップしてください。"},

        // ---- Game update dialogs ----
        {"Game Update",               "อัปเดตเกม", "Cập nhật trò chơi", "Kemas Kini Permainan", "Pembaruan Game", "游戏更新", "ゲームアップデート"},
        {"A game update of %@ needs to be downloaded to continue.", "จำเป็นต้องดาวน์โหลดการอัปเดตเกม %@ เพื่อดำเนินการต่อ", "Bạn cần tải xuống bản cập nhật trò chơi %@ để tiếp tục.", "Kemas kini permainan %@ perlu dimuat turun untuk meneruskan.", "Pembaruan game %@ perlu diunduh untuk melanjutkan.", "需要下载 %@ 游戏更新才能继续。", "ゲームを続行するには、 %@ のアップデートをダウンロードする必要があります。"},
        {"Download",                   "ดาวน์โหลด", "Tải xuống", "Muat turun", "Unduh", "下载", "ダウンロード"},
        {"Not Now",                    "ไว้ทีหลัง", "Không phải bây giờ", "Bukan Sekarang", "Tidak sekarang", "稍后", "後で"},
        {"UPDATING GAME FILES",        "กำลังอัปเดตไฟล์เกม", "CẬP NHẬT TỆP TRÒ CHƠI", "MENGEMASKINI FAIL PERMAINAN", "MEMPERBARUI FILE GAME", "正在更新游戏文件", "ゲームファイルを更新中"},
        {"LOADING THE GAME",           "กำลังโหลดเกม", "ĐANG TẢI TRÒ CHƠI", "MEMUATKAN PERMAINAN", "MEMUAT PERMAINAN", "正在加载游戏", "ゲームを読み込み中"},

        {"Update available",          "มีการอัปเดตแล้ว", "Đã có bản cập nhật", "Kemas kini tersedia", "Pembaruan tersedia", "更新可用", "アップデートがあります"},
        {"A new version of the game is out. Update from where you installed the app.", "เกมเวอร์ชันใหม่ได้วางจำหน่ายแล้ว โปรดอัปเดตจากที่ที่คุณติดตั้งแอปไว้", "Phiên bản mới của trò chơi đã ra mắt. Hãy cập nhật từ nơi bạn đã cài đặt ứng dụng.", "Versi baharu permainan telah dikeluarkan. Kemas kini dari tempat anda memasang aplikasi.", "Versi baru gim ini telah dirilis. Perbarui dari tempat Anda menginstal aplikasi.", "游戏已推出新版本。请从您安装应用的界面进行更新。", "ゲームの新しいバージョンがリリースされました。アプリをインストールした場所からアップデートしてください。"},

        {"The download server sent a bad manifest.", "เซิร์ฟเวอร์ดาวน์โหลดส่งข้อมูลไฟล์ที่ไม่ถูกต้อง", "Máy chủ tải xuống đã gửi một tệp kê khai bị lỗi.", "Pelayan muat turun telah menghantar manifes yang rosak.", "Server unduhan mengirimkan manifest yang salah.", "下载服务器发送的清单文件有误。", "ダウンロードサーバーから不正なマニフェストが送信されました。"},

        // ---- Game data update ----
        {"A game data update of %@ needs to be downloaded to continue.", "จำเป็นต้องดาวน์โหลดข้อมูลอัปเดตเกม %@ เพื่อดำเนินการต่อ", "Cần tải xuống bản cập nhật dữ liệu trò chơi %@ để tiếp tục.", "Kemas kini data permainan %@ perlu dimuat turun untuk meneruskan.", "Pembaruan data game %@ perlu diunduh untuk melanjutkan.", "需要下载 %@ 的游戏数据更新才能继续。", "ゲームを続けるには、 %@ のゲームデータアップデートをダウンロードする必要があります。"},
        {"Not enough space: need %@ free, have %@.", "พื้นที่ไม่เพียงพอ: ต้องการ %@ ว่าง แต่มี %@อยู่", "Không đủ dung lượng: cần %@ trống, hiện có %@.", "Tidak cukup ruang: memerlukan %@ kosong, ada %@.", "Ruang tidak cukup: membutuhkan %@ yang kosong, tersedia %@.", "空间不足：需要 %@ 空闲，但有 %@。", "空き容量が足りません: %@ が空いている必要がありますが、 %@が空いています。"},
        {"The game needs to download %@ of data. Wi-Fi is recommended.", "\u0e40\u0e01\u0e21\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e02\u0e19\u0e32\u0e14 %@ \u0e41\u0e19\u0e30\u0e19\u0e33\u0e43\u0e2b\u0e49\u0e43\u0e0a\u0e49 Wi-Fi", "Trò chơi cần tải xuống %@ dữ liệu. Nên sử dụng Wi-Fi.", "Permainan ini perlu memuat turun data %@ . Wi-Fi disyorkan.", "Gim ini membutuhkan pengunduhan data sebesar %@ . Koneksi Wi-Fi disarankan.", "游戏需要下载 %@ 数据。建议使用 Wi-Fi。", "ゲームには %@ のデータをダウンロードする必要があります。Wi-Fi接続を推奨します。"},

        // ---- Area download and store ----
        {"Downloading area…",         "กำลังดาวน์โหลดพื้นที่…", "Đang tải khu vực…", "Memuat turun kawasan…", "Mengunduh area…", "正在下载区域…", "エリアをダウンロード中…"},
        {"Downloading area… %d%%",    "กำลังดาวน์โหลดพื้นที่… %d%%", "Đang tải khu vực… %d%%", "Memuat turun kawasan… %d%%", "Mengunduh area… %d%%", "正在下载区域… %d%%", "エリアをダウンロード中… %d%%"},
        {"Restore Purchases",         "กู้คืนการซื้อ", "Khôi phục các giao dịch mua", "Pulihkan Pembelian", "Pulihkan Pembelian", "恢复购买", "購入履歴を復元する"},
        {"Log in first to buy E-Points.", "โปรดเข้าสู่ระบบก่อนเพื่อซื้อ E-Points", "Trước tiên hãy đăng nhập để mua điểm E-Points.", "Log masuk dahulu untuk membeli E-Points.", "Masuk terlebih dahulu untuk membeli E-Points.", "请先登录购买电子积分。", "Eポイントを購入するには、まずログインしてください。"},
        {"Buy",                       "ซื้อ", "Mua", "Beli", "Beli", "购买", "購入"},
        {"Contacting App Store for %@…", "กำลังติดต่อ App Store สำหรับแอป %@…", "Đang liên hệ với App Store để tải %@…", "Menghubungi App Store untuk %@…", "Menghubungi App Store untuk %@…", "联系 App Store 获取 %@…", "%@についてApp Storeに問い合わせ中…"},
        {"Restoring…",                "กำลังกู้คืน…", "Đang khôi phục…", "Memulihkan…", "Memulihkan…", "恢复中……", "復元中…"},
        {"Prices still loading, try again in a moment.", "กำลังโหลดราคา โปรดลองอีกครั้งในภายหลัง", "Giá đang được tải, vui lòng thử lại sau.", "Harga masih dimuatkan, cuba lagi sebentar lagi.", "Harga masih dimuat, coba lagi sebentar lagi.", "价格信息仍在加载中，请稍后再试。", "価格表示はまだ読み込み中です。しばらくしてからもう一度お試しください。"},
        {"Purchase failed: %@",      "การซื้อล้มเหลว: %@", "Giao dịch mua hàng thất bại: %@", "Pembelian gagal: %@", "Pembelian gagal: %@", "购买失败： %@", "購入失敗: %@"},
        {"unknown error",             "ข้อผิดพลาดที่ไม่ทราบสาเหตุ", "lỗi không xác định", "ralat tidak diketahui", "kesalahan yang tidak diketahui", "未知错误", "不明なエラー"},
        {"Purchase cancelled.",       "ยกเลิกคำสั่งซื้อแล้ว", "Giao dịch mua hàng đã bị hủy.", "Pembelian dibatalkan.", "Pembelian dibatalkan.", "购买已取消。", "購入はキャンセルされました。"},
        {"Restore complete.",         "การกู้คืนเสร็จสมบูรณ์", "Khôi phục hoàn tất.", "Pulihkan selesai.", "Pemulihan selesai.", "恢复完成。", "復元完了。"},
        {"Verifying purchase…",       "กำลังตรวจสอบการสั่งซื้อ…", "Đang xác minh giao dịch mua hàng…", "Mengesahkan pembelian…", "Memverifikasi pembelian…", "正在核实购买信息……", "購入内容を確認中…"},

        // ---- Block / Unblock ----
        {"Unblock",                     "\u0e40\u0e25\u0e34\u0e01\u0e1a\u0e25\u0e47\u0e2d\u0e01", "Bỏ chặn", "Nyahsekat", "Buka blokir", "取消屏蔽", "ブロック解除"},
        {"Block",                       "\u0e1a\u0e25\u0e47\u0e2d\u0e01", "Chặn", "Sekat", "Blokir", "屏蔽", "ブロック"},

        // ---- Game data download ----
        {"Download Game Data",         "ดาวน์โหลดข้อมูลเกม", "Tải dữ liệu trò chơi", "Muat Turun Data Permainan", "Unduh Data Game", "下载游戏数据", "ゲームデータをダウンロード"},
        {"UPDATING GAME DATA",         "กำลังอัปเดตข้อมูลเกม", "ĐANG CẬP NHẬT DỮ LIỆU TRÒ CHƠI", "MENGEMAS KINI DATA PERMAINAN", "MEMPERBARUI DATA GAME", "正在更新游戏数据", "ゲームデータを更新中"},
        {"Update",                     "อัปเดต", "Cập nhật", "Kemas kini", "Perbarui", "更新", "アップデート"},

        // ---- Server picker ----
        {"SELECT SERVER", "เลือกเซิร์ฟเวอร์", "CHỌN MÁY CHỦ", "PILIH PELAYAN", "PILIH SERVER", "选择服务器", "サーバーを選択"},
        {"SMOOTH", "ลื่นไหล", "MƯỢT", "LANCAR", "LANCAR", "流畅", "快適"},
        {"NORMAL", "ปกติ", "ỔN ĐỊNH", "NORMAL", "NORMAL", "正常", "通常"},
        {"BUSY", "หนาแน่น", "ĐÔNG", "SIBUK", "RAMAI", "繁忙", "混雑"},
        {"FULL", "เต็ม", "ĐẦY", "PENUH", "PENUH", "爆满", "満員"},
        {"MAINTENANCE", "ปิดปรับปรุง", "BẢO TRÌ", "SELENGGARA", "PEMELIHARAAN", "维护中", "メンテナンス"},
        {"SOON", "เร็วๆ นี้", "SẮP MỞ", "SEGERA", "SEGERA", "即将开放", "近日公開"},
        {"COMING SOON", "เร็วๆ นี้", "SẮP RA MẮT", "AKAN DATANG", "SEGERA HADIR", "即将开放", "近日公開"},
        {"CROSS-PLATFORM", "ข้ามแพลตฟอร์ม", "ĐA NỀN TẢNG", "MERENTAS PLATFORM", "LINTAS PLATFORM", "跨平台", "クロスプラットフォーム"},
        {"PURE MOBILE", "มือถือเท่านั้น", "CHỈ DI ĐỘNG", "MUDAH ALIH SAHAJA", "KHUSUS PONSEL", "手机专属", "モバイル専用"},
        {"RECOMMENDED SERVER FOR NEW PLAYERS", "เซิร์ฟเวอร์แนะนำสำหรับผู้เล่นใหม่", "MÁY CHỦ ĐỀ XUẤT CHO NGƯỜI CHƠI MỚI", "PELAYAN DISYORKAN UNTUK PEMAIN BAHARU", "SERVER REKOMENDASI UNTUK PEMAIN BARU", "新玩家推荐服务器", "新規プレイヤーにおすすめのサーバー"},
        {"%s has the fewest players online right now, the best place to start a new account.", "%s มีผู้เล่นออนไลน์น้อยที่สุดในขณะนี้ เหมาะที่สุดสำหรับการเริ่มบัญชีใหม่", "%s hiện có ít người chơi trực tuyến nhất, nơi tốt nhất để bắt đầu tài khoản mới.", "%s mempunyai pemain dalam talian paling sedikit sekarang, tempat terbaik untuk memulakan akaun baharu.", "%s memiliki pemain online paling sedikit saat ini, tempat terbaik untuk memulai akun baru.", "%s 目前在线玩家最少，是创建新账号的最佳选择。", "%s は現在オンラインのプレイヤーが最も少なく、新しいアカウントを始めるのに最適です。"},
        {"You can still change the server on the sign-up form.", "คุณยังเปลี่ยนเซิร์ฟเวอร์ได้ในหน้าสมัครสมาชิก", "Bạn vẫn có thể đổi máy chủ trong biểu mẫu đăng ký.", "Anda masih boleh menukar pelayan pada borang pendaftaran.", "Anda masih dapat mengganti server di formulir pendaftaran.", "您仍可在注册表单中更改服务器。", "登録フォームでサーバーを変更することもできます。"},
        {"RECOMMENDED", "แนะนำ", "ĐỀ XUẤT", "DISYORKAN", "REKOMENDASI", "推荐", "おすすめ"},
        {"%@ has the fewest players online right now, the best place to start a new account.", "%@ มีผู้เล่นออนไลน์น้อยที่สุดในขณะนี้ เหมาะที่สุดสำหรับการเริ่มบัญชีใหม่", "%@ hiện có ít người chơi trực tuyến nhất, nơi tốt nhất để bắt đầu tài khoản mới.", "%@ mempunyai pemain dalam talian paling sedikit sekarang, tempat terbaik untuk memulakan akaun baharu.", "%@ memiliki pemain online paling sedikit saat ini, tempat terbaik untuk memulai akun baru.", "%@ 目前在线玩家最少，是创建新账号的最佳选择。", "%@ は現在オンラインのプレイヤーが最も少なく、新しいアカウントを始めるのに最適です。"},
        {"NOT NOW", "ไว้ทีหลัง", "ĐỂ SAU", "BUKAN SEKARANG", "NANTI SAJA", "暂不", "後で"},

        // ---- Play screen ----
        {"connecting…", "กำลังเชื่อมต่อ…", "đang kết nối…", "menyambung…", "menghubungkan…", "正在连接…", "接続中…"},
        {"DOWNLOAD", "ดาวน์โหลด", "TẢI XUỐNG", "MUAT TURUN", "UNDUH", "下载", "ダウンロード"},
        {"%@ needs to be downloaded to play. Tap to continue.", "\u0e15\u0e49\u0e2d\u0e07\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14 %@ \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e48\u0e19 \u0e41\u0e15\u0e30\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e14\u0e33\u0e40\u0e19\u0e34\u0e19\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d", "Cần tải %@ để chơi. Chạm để tiếp tục.", "%@ perlu dimuat turun untuk bermain. Ketik untuk teruskan.", "%@ perlu diunduh untuk bermain. Ketuk untuk melanjutkan.", "需要下载 %@ 才能游玩。点击继续。", "プレイするには %@ のダウンロードが必要です。タップして続行。"},

        {"OFFLINE", "ปิดอยู่", "TẠM ĐÓNG", "TUTUP", "TUTUP", "维护", "停止中"},

        // ---- E-Points refund recovery and top-up availability ----
        {"Refund recovery: %d E-Points are owed from a refunded purchase. Your next purchase repays this first.", "การชดใช้เงินคืน: ค้างชำระ %d E-Points จากการซื้อที่ขอคืนเงิน การซื้อครั้งถัดไปของคุณจะนำไปชดใช้ส่วนนี้ก่อน", "Thu hồi hoàn tiền: bạn còn nợ %d E-Points từ một giao dịch đã hoàn tiền. Lần mua tiếp theo sẽ trả khoản này trước.", "Pemulihan bayaran balik: %d E-Points masih terhutang daripada pembelian yang dibayar balik. Pembelian anda yang seterusnya akan melunaskannya dahulu.", "Pemulihan refund: %d E-Points masih terutang dari pembelian yang di-refund. Pembelian Anda berikutnya akan melunasinya terlebih dahulu.", "退款追回：因已退款的购买，您尚欠 %d E-Points。您的下一次购买将优先偿还这部分。", "返金の回収：返金された購入により %d Eポイントが未返済です。次回の購入分からまず返済されます。"},
        {"E-Points top-up is temporarily unavailable. Please try again later.", "การเติม E-Points ไม่พร้อมให้บริการชั่วคราว โปรดลองอีกครั้งในภายหลัง", "Nạp E-Points tạm thời không khả dụng. Vui lòng thử lại sau.", "Tambah nilai E-Points tidak tersedia buat sementara waktu. Sila cuba lagi nanti.", "Pengisian ulang E-Points sementara tidak tersedia. Silakan coba lagi nanti.", "E-Points 充值暂时不可用，请稍后再试。", "Eポイントのチャージは一時的にご利用いただけません。しばらくしてからもう一度お試しください。"},
        {"You recently had a store refund. From this %d E-Points purchase, %d E-Points will recover the refunded points and %d E-Points will remain usable.", "คุณเพิ่งได้รับเงินคืนจากสโตร์ จากการซื้อ %d E-Points ครั้งนี้ %d E-Points จะถูกนำไปชดใช้แต้มที่ขอคืนเงิน และ %d E-Points จะใช้งานได้", "Gần đây bạn đã được cửa hàng hoàn tiền. Trong lần mua %d E-Points này, %d E-Points sẽ dùng để thu hồi số điểm đã hoàn tiền và %d E-Points còn lại có thể sử dụng.", "Anda baru-baru ini menerima bayaran balik daripada kedai. Daripada pembelian %d E-Points ini, %d E-Points akan memulihkan mata yang dibayar balik dan %d E-Points kekal boleh digunakan.", "Anda baru saja menerima refund dari toko. Dari pembelian %d E-Points ini, %d E-Points akan memulihkan poin yang di-refund dan %d E-Points tetap dapat digunakan.", "您最近有一笔商店退款。本次购买的 %d E-Points 中，%d E-Points 将用于追回已退款的点数，%d E-Points 可正常使用。", "最近ストアで返金がありました。今回の %d Eポイントの購入のうち、%d Eポイントは返金分の回収に充てられ、%d Eポイントがご利用いただけます。"},
        {"Continue", "ดำเนินการต่อ", "Tiếp tục", "Teruskan", "Lanjutkan", "继续", "続ける"},
        {"Refund recovery applied: %d E-Points recovered, %d E-Points added.", "ชดใช้เงินคืนแล้ว: เรียกคืน %d E-Points เพิ่มให้ %d E-Points", "Đã áp dụng thu hồi hoàn tiền: thu hồi %d E-Points, cộng thêm %d E-Points.", "Pemulihan bayaran balik dikenakan: %d E-Points dipulihkan, %d E-Points ditambah.", "Pemulihan refund diterapkan: %d E-Points dipulihkan, %d E-Points ditambahkan.", "已执行退款追回：追回 %d E-Points，到账 %d E-Points。", "返金の回収を適用しました：%d Eポイントを回収、%d Eポイントを追加しました。"},
        {"%d E-Points still owed.", "ยังค้างชำระ %d E-Points", "Còn nợ %d E-Points.", "%d E-Points masih terhutang.", "%d E-Points masih terutang.", "仍欠 %d E-Points。", "残り %d Eポイントが未返済です。"},
        {"Unavailable", "ไม่พร้อมใช้งาน", "Không khả dụng", "Tidak tersedia", "Tidak tersedia", "暂不可用", "利用不可"},
        {"Could not open that picture.", "ไม่สามารถเปิดรูปภาพนั้นได้", "Không thể mở ảnh đó.", "Tidak dapat membuka gambar itu.", "Tidak dapat membuka gambar itu.", "无法打开该图片。", "その画像を開けませんでした。"},
        {"Drag and pinch to frame your badge.", "\u0e25\u0e32\u0e01\u0e41\u0e25\u0e30\u0e43\u0e0a\u0e49\u0e2a\u0e2d\u0e07\u0e19\u0e34\u0e49\u0e27\u0e22\u0e48\u0e2d/\u0e02\u0e22\u0e32\u0e22\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e08\u0e31\u0e14\u0e01\u0e23\u0e2d\u0e1a\u0e15\u0e23\u0e32\u0e02\u0e2d\u0e07\u0e04\u0e38\u0e13", "Kéo và chụm hai ngón tay để căn khung huy hiệu.", "Seret dan cubit untuk membingkai lencana anda.", "Seret dan cubit untuk membingkai lencana Anda.", "拖动并双指缩放来框选您的徽章。", "ドラッグとピンチでバッジの範囲を決めてください。"},
        {"Guild Badge", "\u0e15\u0e23\u0e32\u0e01\u0e34\u0e25\u0e14\u0e4c", "Huy hiệu bang hội", "Lencana Guild", "Lencana Guild", "公会徽章", "ギルドバッジ"},
        {"In game", "ในเกม", "Trong game", "Dalam permainan", "Dalam game", "游戏内", "ゲーム内"},
        {"Badges are only 16 x 11 pixels. Simple shapes and strong colours work best.", "ตรามีขนาดเพียง 16 x 11 พิกเซล รูปทรงเรียบง่ายและสีสดชัดจะดูดีที่สุด", "Huy hiệu chỉ có 16 x 11 điểm ảnh. Hình đơn giản và màu đậm sẽ đẹp nhất.", "Lencana hanya 16 x 11 piksel. Bentuk ringkas dan warna terang paling sesuai.", "Lencana hanya 16 x 11 piksel. Bentuk sederhana dan warna tegas paling cocok.", "徽章只有 16 x 11 像素。简单的图形和鲜明的颜色效果最好。", "バッジは 16 x 11 ピクセルしかありません。単純な形とはっきりした色が最適です。"},
        {"Use this badge", "ใช้ตรานี้", "Dùng huy hiệu này", "Guna lencana ini", "Gunakan lencana ini", "使用此徽章", "このバッジを使う"},
        {"Choose another", "เลือกรูปอื่น", "Chọn ảnh khác", "Pilih yang lain", "Pilih yang lain", "选择其他图片", "別の画像を選ぶ"},
        {"A new version is available on Google Play", "มีเวอร์ชันใหม่บน Google Play แล้ว", "Đã có phiên bản mới trên Google Play", "Versi baharu tersedia di Google Play", "Versi baru tersedia di Google Play", "Google Play 上有新版本", "Google Play に新しいバージョンがあります"},
        {"Version %@ is available on the App Store", "เวอร์ชัน %@ พร้อมให้อัปเดตบน App Store แล้ว", "Phiên bản %@ đã có trên App Store", "Versi %@ tersedia di App Store", "Versi %@ tersedia di App Store", "App Store 上有 %@ 版可用", "バージョン %@ が App Store で利用できます"},
        {"Update required to play", "ต้องอัปเดตก่อนจึงจะเล่นได้", "Cần cập nhật để chơi", "Kemas kini diperlukan untuk bermain", "Pembaruan diperlukan untuk bermain", "需要更新才能游玩", "プレイするにはアップデートが必要です"},
        {"UPDATE", "อัปเดต", "CẬP NHẬT", "KEMAS KINI", "PERBARUI", "更新", "アップデート"},
        {"Later", "ภายหลัง", "Để sau", "Kemudian", "Nanti", "稍后", "あとで"},
        {"EXIT", "ออก", "THOÁT", "KELUAR", "KELUAR", "退出", "終了"},
        {"Downloading update…", "กำลังดาวน์โหลดอัปเดต…", "Đang tải bản cập nhật…", "Memuat turun kemas kini…", "Mengunduh pembaruan…", "正在下载更新……", "アップデートをダウンロード中…"},
        {"Update downloaded", "ดาวน์โหลดอัปเดตแล้ว", "Đã tải xong bản cập nhật", "Kemas kini dimuat turun", "Pembaruan telah diunduh", "更新已下载", "アップデートをダウンロードしました"},
        {"RESTART", "รีสตาร์ท", "KHỞI ĐỘNG LẠI", "MULA SEMULA", "MULAI ULANG", "重新启动", "再起動"},
        {"About", "เกี่ยวกับ", "Giới thiệu", "Perihal", "Tentang", "关于", "情報"},
        {"App Version", "เวอร์ชันแอป", "Phiên bản ứng dụng", "Versi Aplikasi", "Versi Aplikasi", "应用版本", "アプリのバージョン"},
    };

    /**
     * Titles for the settings tabs, each of which also appears as a key in translations so that
     * translate can localise it. Order matters if callers index this array by an entry's category
     * number.
     */
    public static final String[] categoryNames = {"General", "Device", "Compatibility", "Game Options", "Controls", "App Settings"};


    /**
     * Each entry pairs display strings, most of which also appear as translation keys, with a
     * preferences key, an environment key, a list of option labels, a parallel list of values and
     * a default index. applyLanguage shows how key, envKey, envValues and defaultIndex are used
     * for the RAN_LANG entry. Some entries carry an empty environment key and empty values, and
     * writeEnvFile drops any key whose value is empty. Labels missing from translations, such as
     * the percentages, come back from translate unchanged.
     */
    public static final SettingEntry[] settings = {
        new SettingEntry(0, "Display", "Resolution", "Game render resolution",
            "resolution", "RAN_MOBILE_RES",
            new String[]{""},
            new String[]{""},
            0, true),
        new SettingEntry(0, null, "Render", "",
            "render_hidpi", "RAN_MOBILE_HIDPI",
            new String[]{"High"},
            new String[]{"1"},
            0, false),
        new SettingEntry(0, null, "UI Size", "Overall size of the game interface (100% = standard)",
            "ui_size", "RAN_UI_SIZE",
            new String[]{"120%", "110%", "100%", "90%", "80%", "70%", "60%"},
            new String[]{"367", "400", "", "489", "550", "629", "733"},
            3, false),
        new SettingEntry(0, null, "Memory Usage", "High is sharpest; use a lower setting if the game closes itself in crowded maps",
            "memory_usage", "RAN_TEX_MIPSKIP",
            new String[]{"High", "Medium", "Low"},
            new String[]{"", "1", "2"},
            0, false),
        new SettingEntry(0, null, "Show FPS", "Display frame rate with the map and clock (lower-left)",
            "show_fps", "RAN_SHOW_FPS",
            new String[]{"Off", "On"},
            new String[]{"", "1"},
            0, false),
        new SettingEntry(0, null, "PC Mode", "Use the desktop (PC) interface instead of the mobile touch UI",
            "pc_mode", "RAN_PC_MODE",
            new String[]{"Off", "On"},
            new String[]{"", "1"},
            0, false),
        new SettingEntry(0, null, "Language", "Language for all in-game text",
            "language", "RAN_LANG",
            new String[]{"English", "ไทย", "Tiếng Việt", "Bahasa Melayu", "Bahasa Indonesia", "中文", "日本語"},
            new String[]{"en", "th", "vi", "ms", "id", "zh", "ja"},
            0, true),
        new SettingEntry(2, "Power", "Power Profile", "Adjusts how the app uses your CPU and GPU -- performance, battery and heat",
            "power_profile", "RAN_PRESENT_MODE",
            new String[]{"Balanced", "Performance"},
            new String[]{"", "1"},
            0, false),
        new SettingEntry(2, "Power", "FPS Limit", "Auto runs 60 FPS while playing, 30 when idle to save battery",
            "fps_limit", "RAN_FPS_CAP",
            new String[]{"60 FPS", "30 FPS", "Uncapped", "Auto"},
            new String[]{"", "30", "0", "auto"},
            3, false),
        new SettingEntry(2, "Graphics", "Texture Filter", "Sharpness of textures viewed at an angle",
            "texture_filter", "RAN_OPT_TEX_FILTER",
            new String[]{"Trilinear", "AF 2x", "AF 4x", "AF 8x", "AF 16x"},
            new String[]{"0", "1", "2", "3", "4"},
            2, false),
        new SettingEntry(3, "Graphics", "Graphics Preset", "How aggressively distant characters and effects are trimmed",
            "game_preset", "RAN_OPT_PRESET",
            new String[]{"Custom", "Quality", "Balanced", "Smooth"},
            new String[]{"0", "1", "2", "3"},
            3, false),
        new SettingEntry(3, null, "Character Shadows", "Shadow quality under characters",
            "game_shadow_char", "RAN_OPT_SHADOW_CHAR",
            new String[]{"Off", "Low", "Med", "High"},
            new String[]{"0", "1", "2", "3"},
            0, false),
        new SettingEntry(3, null, "Ground Shadows", "Shadows cast on terrain",
            "game_shadow_land", "RAN_OPT_SHADOW_LAND",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new SettingEntry(3, null, "Glow Effects", "Bloom and glow rendering",
            "game_glow", "RAN_OPT_GLOW",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new SettingEntry(3, null, "Post Processing", "Screen-space effects (color grading, etc.)",
            "game_post", "RAN_OPT_POST",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new SettingEntry(3, null, "Reflections", "Water and surface reflections",
            "game_reflections", "RAN_OPT_REFLECT",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new SettingEntry(3, null, "Water Refraction", "Refraction through water surfaces",
            "game_refract", "RAN_OPT_REFRACT",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new SettingEntry(3, null, "Draw Distance", "How far objects are rendered",
            "game_fog_range", "RAN_OPT_FOG_RANGE",
            new String[]{"Near", "Mid", "Far"},
            new String[]{"0", "1", "2"},
            1, false),
        new SettingEntry(3, null, "Skin Detail", "Character texture quality",
            "game_skin_detail", "RAN_OPT_SKIN_DETAIL",
            new String[]{"Low", "Med", "High"},
            new String[]{"0", "1", "2"},
            1, false),
        new SettingEntry(3, null, "Simple Characters", "Reduced character detail for performance",
            "game_simple_chars", "RAN_OPT_SIMPLE_CHARS",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            0, false),
        new SettingEntry(3, null, "Skill Effects", "Visual effects for skills and abilities",
            "game_hide_skill_effect", "RAN_OPT_HIDE_SKILL",
            new String[]{"Shown", "Hidden"},
            new String[]{"0", "1"},
            0, false),
        new SettingEntry(3, null, "Buff Effects", "Visual effects for active buffs",
            "game_buff_effects", "RAN_OPT_BUFF",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            1, false),
        new SettingEntry(4, "Touch Gestures", "Touch Animation", "Show a ripple of the click area on tap",
            "touch_animation_enabled", "RAN_TOUCH_ANIM",
            new String[]{"Off", "On"},
            new String[]{"0", "1"},
            1, false),
        new SettingEntry(4, null, "Animation Style", "Ripple (circle) or Sparkle (magic)",
            "touch_anim_style", "RAN_TOUCH_ANIM_STYLE",
            new String[]{"Ripple", "Sparkle"},
            new String[]{"0", "1"},
            0, false),
        new SettingEntry(4, null, "Touch Animation Opacity", "How solid the touch effect looks",
            "touch_anim_opacity", "RAN_TOUCH_ANIM_OPACITY",
            new String[]{"25%", "50%", "75%", "100%"},
            new String[]{"25", "50", "75", "100"},
            1, false),
        new SettingEntry(5, "Sound", "Background Music", "Launcher background music",
            "music_enabled", "",
            new String[]{"Off", "On"},
            new String[]{"", ""},
            1, false),
        new SettingEntry(5, null, "Keep Music Playing", "Game music keeps playing when the app is hidden or the phone is locked",
            "bg_music", "RAN_BG_MUSIC",
            new String[]{"Off", "On"},
            new String[]{"", "1"},
            0, false),
        new SettingEntry(5, null, "Sound Effects", "UI click and notification sounds",
            "sound_effects_enabled", "",
            new String[]{"Off", "On"},
            new String[]{"", ""},
            1, false),
        new SettingEntry(5, null, "Click Sound", "Sound played when tapping buttons",
            "click_sound", "",
            new String[]{"Click 1", "Click 2", "Click 3"},
            new String[]{"", "", ""},
            0, false),
    };

    // Looks up the stored language setting and applies its language code, falling back to English.
    public static void applyLanguage(ContextWrapper cw) {
        // Starts from English so that a missing or out-of-range stored index still ends with a
        // valid code.
        String language = "en";
        // The language choice is stored in the same "dorvania_login" preferences file that the
        // settings use, as an int index into the entry's value list rather than as the code
        // itself.
        SharedPreferences p = cw.getSharedPreferences("dorvania_login", Context.MODE_PRIVATE);
        SettingEntry[] entries = settings;
        // The bound equals the current length of settings, 29 entries. It must match the array,
        // because a larger bound would run past the end and a smaller one would leave later
        // entries unscanned.
        for (int i = 0; i < 29; i++) {
            SettingEntry setting = entries[i];
            if ("RAN_LANG".equals(setting.envKey)) {
                // Reads the stored index under the entry's preferences key, falling back to its
                // defaultIndex. For the language entry the default is 0, which maps to "en".
                int index = p.getInt(setting.key, setting.defaultIndex);
                // Both bounds are checked, so a stale index left over from a longer list, for
                // example 9 against 7 values, keeps "en" instead of throwing.
                if (index >= 0) {
                    String[] envValues = setting.envValues;
                    if (index < envValues.length) {
                        language = envValues[index];
                    }
                }
                // Only the first entry with envKey RAN_LANG is used, and the method returns at
                // once. With a stored index of 2 the code is "vi", so setLocale fills the cache
                // from the Vietnamese column.
                setLocale(language);
                return;
            }
        }
        // Reached only when no entry has RAN_LANG. "en" is not in languageCodes, so setLocale
        // clears the cache and the UI shows the English keys.
        setLocale("en");
    }

    /**
     * Returns the trimmed contents of the app_version.txt asset, or an empty string when the asset
     * is missing, empty or unreadable. quoteString then embeds the result in the bgkill report.
     */
    public static String readAppVersion(ContextWrapper cw) {
        try {
            InputStream is = cw.getAssets().open("app_version.txt");
            // A single read of at most 64 bytes is made, so only the start of a longer file is
            // returned. A short version string fits in one read.
            byte[] buf = new byte[64];
            int n = is.read(buf);
            is.close();
            // read returns -1 at end of stream and 0 only for an empty request, so anything but a
            // positive count gives "". The decoded text is trimmed to drop a trailing newline.
            if (n > 0) {
                return new String(buf, 0, n, StandardCharsets.UTF_8).trim();
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds a SHA-256 digest over the colon-joined email, token and timestamp and returns it as
     * Base64 text. The server side must rebuild the same string in the same order to compare
     * digests. The method returns null if hashing fails.
     */
    public static String computeSignature(String email, String accessToken, long timestamp) {
        String sig;
        try {
            String data = email + ":" + accessToken + ":" + timestamp;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data.getBytes(StandardCharsets.UTF_8));
            // Flag 11 is URL_SAFE (8) plus NO_WRAP (2) plus NO_PADDING (1) in android.util.Base64.
            // The 32-byte digest therefore becomes 43 characters using '-' and '_', with no line
            // break and no trailing '='.
            sig = Base64.encodeToString(hash, 11);
        } catch (Throwable t) {
            sig = null;
        }
        return sig;
    }

    /**
     * Renders a string as a JSON string literal for the hand-built report in reportBackgroundKill.
     * Quotes and backslashes are escaped, control characters become spaces, and the input is cut
     * to its first 512 characters.
     */
    public static String quoteString(String str) {
        // Returns the bare word null rather than a quoted string, so a missing value becomes a
        // JSON null in the report.
        if (str == null) return "null";
        int len = str.length();
        // The capacity leaves room for the two quotes and a few escapes. The builder still grows
        // if the text needs more.
        StringBuilder sb = new StringBuilder(len + 8);
        sb.append('"');
        int i = 0;
        // Input is cut at 512 characters, so a 600-character description keeps only its first 512
        // characters. Both quotes are always added, so the literal stays well formed even when
        // cut.
        while (i < len && i < 512) {
            char c = str.charAt(i);
            switch (c) {
                // A quote or a backslash gets a backslash in front, so a"b becomes a\"b, which a
                // JSON parser reads back as the original character.
                case '\"':
                case '\\':
                    sb.append('\\');
                    sb.append(c);
                    break;
                default:
                    // Characters below space (newline, tab, carriage return and the other control
                    // codes) are replaced by one space instead of being escaped. A JSON string may
                    // not contain them raw, and a report text a, newline, b comes out as "a b".
                    // Characters from space upward, including all non-ASCII text, are copied
                    // unchanged.
                    if (c < ' ') {
                        sb.append(' ');
                        break;
                    } else {
                        sb.append(c);
                        break;
                    }
            }
            i++;
        }
        // The closing quote is added after the loop for both complete and cut input.
        sb.append('"');
        return sb.toString();
    }

    // Rewrites ranenv.txt: keeps lines whose keys are not in envMap, then appends the non-empty entries of envMap.
    public static void writeEnvFile(File launchDir, HashMap envMap) {
        // Lines whose key is in envMap are dropped and the map's entries are rewritten at the end.
        // A map value that is null or empty therefore removes that key from the file instead of
        // writing "KEY=". Every error, including a failed write, is swallowed without a trace, and
        // the caller cannot tell whether the file changed.
        try {
            // The file sits directly in launchDir, the same name that readEnvFile reads, so the
            // two methods share one format of one key=value pair per line.
            File envFile = new File(launchDir, "ranenv.txt");
            ArrayList preserved = new ArrayList();
            // When no file exists yet, nothing is preserved and only the map's non-empty entries
            // are written.
            if (envFile.isFile()) {
                FileInputStream is = new FileInputStream(envFile);
                // The whole file is read into one array sized from its length. The loop below
                // keeps reading until that many bytes arrive or read reports the end.
                int len = (int) envFile.length();
                byte[] raw = new byte[len];
                int pos = 0;
                while (pos < len) {
                    int rd = is.read(raw, pos, len - pos);
                    if (rd <= 0) break;
                    pos += rd;
                }
                is.close();
                String existing = new String(raw, StandardCharsets.UTF_8);
                // Lines are split on '\n' only, and the loop below drops lines that are empty
                // after trimming, so blank lines are not carried into the rewritten file.
                String[] lines = existing.split("\n");
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty()) {
                        int eq = trimmed.indexOf('=');
                        // The key is the text before the first '=' of the trimmed line. A line
                        // with no '=', or one that starts with '=', uses the whole trimmed line as
                        // its key, so a bare word line "FOO" is dropped only when the map contains
                        // "FOO".
                        String key = eq > 0 ? trimmed.substring(0, eq) : trimmed;
                        if (!envMap.containsKey(key)) {
                            // The original, untrimmed line is kept, so preserved entries keep any
                            // spacing they had.
                            preserved.add(line);
                        }
                    }
                }
            }
            // Preserved lines are written first, in file order, and the map's entries follow. An
            // updated key therefore moves to the end of the file.
            StringBuilder out = new StringBuilder();
            Iterator it = preserved.iterator();
            while (it.hasNext()) {
                out.append((String) it.next()).append("\n");
            }
            // The map is a HashMap, so its new entries come out in hash order, not in the order
            // they were added. Code reading the file back should not depend on their position.
            for (Map.Entry entry : (Set<Map.Entry>) envMap.entrySet()) {
                String str = (String) entry.getValue();
                // Example: with the map {A="1", B=""} and the file "A=0\nB=2\nC=3", the result is
                // "C=3\nA=1\n". B is removed and C is kept.
                if (str != null && !str.isEmpty()) {
                    out.append((String) entry.getKey()).append("=").append(str).append("\n");
                }
            }
            // The file is rewritten in place, not through a temporary file. An exception partway
            // through the write is swallowed and can leave the file shortened.
            FileOutputStream os = new FileOutputStream(envFile);
            os.write(out.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
        } catch (Exception e) {
        }
    }

    /**
     * Maps the numeric reason of an ApplicationExitInfo record to a readable label. Values 0 to 16
     * follow the platform's REASON_ constant order, from UNKNOWN to PACKAGE_UPDATED, and the label
     * goes into the report JSON and the log line.
     */
    public static String exitReasonName(int reason) {
        switch (reason) {
            case 0:  return "UNKNOWN";
            case 1:  return "EXIT_SELF";
            case 2:  return "SIGNALED";
            case 3:  return "LOW_MEMORY";
            case 4:  return "CRASH";
            case 5:  return "CRASH_NATIVE";
            case 6:  return "ANR";
            case 7:  return "INIT_FAILURE";
            case 8:  return "PERMISSION_CHANGE";
            case 9:  return "EXCESSIVE_RESOURCE_USAGE";
            case 10: return "USER_REQUESTED";
            case 11: return "USER_STOPPED";
            case 12: return "DEPENDENCY_DIED";
            case 13: return "OTHER";
            case 14: return "FREEZER";
            case 15: return "PACKAGE_STATE_CHANGE";
            case 16: return "PACKAGE_UPDATED";
            // Unknown reasons still get a label, for example 17 gives "R17", so newer platform
            // reasons never break the report.
            default: return "R" + reason;
        }
    }

    /**
     * Parses ranenv.txt in launchDir into a map that keeps file order. A missing or unreadable
     * file gives an empty map, never null.
     */
    public static LinkedHashMap readEnvFile(File launchDir) {
        LinkedHashMap map = new LinkedHashMap();
        try {
            File envFile = new File(launchDir, "ranenv.txt");
            // Without the file, the empty map is returned as it is.
            if (envFile.isFile()) {
                FileInputStream is = new FileInputStream(envFile);
                int len = (int) envFile.length();
                byte[] raw = new byte[len];
                int pos = 0;
                while (pos < len) {
                    int rd = is.read(raw, pos, len - pos);
                    if (rd <= 0) break;
                    pos += rd;
                }
                is.close();
                // Each line is trimmed before parsing, so surrounding whitespace and a trailing
                // '\r' are removed. Spaces on either side of '=' stay part of the key or the
                // value.
                for (String line : new String(raw, StandardCharsets.UTF_8).split("\n")) {
                    String trimmed = line.trim();
                    int eq = trimmed.indexOf('=');
                    // Only lines with a non-empty key before the first '=' are kept. "=x" and
                    // "FOO" are skipped, and "A=b=c" stores key "A" with value "b=c".
                    if (eq > 0) {
                        // A key that repeats keeps its first position in the map but takes the
                        // last value seen, so for "A=1" followed by "A=2" A maps to "2".
                        map.put(trimmed.substring(0, eq), trimmed.substring(eq + 1));
                    }
                }
            }
        } catch (Exception e) {
        }
        // Read errors are swallowed, so the caller gets whatever pairs were parsed before the
        // failure, or none.
        return map;
    }

    // Reads key=value pairs from ranremote.txt; a "[spec]" header decides whether the following keys apply to this channel.
    public static LinkedHashMap readRemoteConfig(File launchDir, String channel) {
        // Keys before any header apply to every caller, and keys under a header apply only when
        // matchesSpec accepts that header for the channel argument. Both keys and values are
        // trimmed, and a later line overrides an earlier one with the same key. Every failure
        // yields the pairs gathered so far.
        LinkedHashMap result = new LinkedHashMap();
        try {
            File remoteFile = new File(launchDir, "ranremote.txt");
            // A file larger than 64 KiB (65,536 bytes) is ignored completely and yields an empty
            // map, which also bounds the buffer allocated below.
            if (!remoteFile.isFile() || remoteFile.length() > 65536) return result;
            FileInputStream is = new FileInputStream(remoteFile);
            int len = (int) remoteFile.length();
            byte[] data = new byte[len];
            int pos = 0;
            while (pos < len) {
                int n = is.read(data, pos, len - pos);
                if (n <= 0) break;
                pos += n;
            }
            is.close();
            String content = new String(data, StandardCharsets.UTF_8);
            // Starts as matching, so lines before the first header are always taken.
            boolean match = true;
            String[] lines = content.split("\n");
            int lineCount = 0;
            for (String line : lines) {
                if (++lineCount > 400) break;
                String trimmed = line.trim();
                // Blank lines and lines starting with '#' are skipped, whether or not the current
                // section matches.
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    if (trimmed.startsWith("[")) {
                        int close = trimmed.indexOf(']');
                        // Each header replaces the previous section's result, so sections do not
                        // nest. "[ver>=2.1]" with channel "2.3" matches. A header without ']' sets
                        // match to false, and so does "[]", whose spec "" matchesSpec rejects.
                        // Keys stay off until a later header matches.
                        match = close > 0 && matchesSpec(trimmed.substring(1, close).trim(), channel);
                    } else if (match) {
                        // Within a matching section, a line needs a non-empty key before its first
                        // '='. Lines such as "abc" or "=x" are skipped.
                        int eq = trimmed.indexOf('=');
                        if (eq > 0) {
                            result.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // The map keeps first-seen key order, so iterating over it follows the file.
        return result;
    }



  /** Compares dotted versions part by part, numeric parts as numbers: 1.10.0 is after 1.9.0. */
  static int compareVersions(String a, String b) {
    // Splits both strings on literal dots and compares pairs up to the shorter length. The result
    // is a sign, not just -1, 0 or 1, because Long.compare and String.compareTo are passed
    // through.
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < x.length && i < y.length; i++) {
      // Parts of up to 18 digits always fit in a long, so parseLong cannot overflow here. If
      // either part is non-numeric or longer, the parts are compared as strings, so "1.a" against
      // "1.2" compares "a" with "2" and puts the letter after the digit.
      int c = x[i].matches("\\d{1,18}") && y[i].matches("\\d{1,18}")
          ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
      // The first differing part decides, so 1.10.0 against 1.9.0 is decided by 10 against 9 and
      // yields a positive result.
      if (c != 0) return c;
    }
    // When all shared parts are equal, the longer version counts as later, so "1.2" is before
    // "1.2.0" even though both name the same numbers.
    return x.length - y.length;
  }

  /**
   * Version specs compare with compareVersions, so "1.10" is after "1.9". The
   * two-character operators are tested before "<" and ">" so that "ver<=2" is not read as "<" with
   * "=2". A null spec throws, and any unknown spec yields false.
   */
  public static boolean matchesSpec(String spec, String value) {
    // "*" and "android" always match, whatever the value, and so does a value that is null or
    // empty.
    if (spec.equals("*") || spec.equals("android")) return true;
    // "ios" sections never match on this client.
    if (spec.equals("ios")) return false;
    // Version specs match only against a non-empty value. With a null or empty value every "ver"
    // spec falls through and yields false.
    if (spec.startsWith("ver") && value != null && !value.isEmpty()) {
      String constraint = spec.substring(3);
      // The value stands on the left: "ver<=2.0" with value "1.9" compares "1.9" against "2.0",
      // gets a negative result and matches.
      if (constraint.startsWith("<=")) return compareVersions(value, constraint.substring(2)) <= 0;
      if (constraint.startsWith(">=")) return compareVersions(value, constraint.substring(2)) >= 0;
      // Reached only after the two-character forms failed, so the text after "<" holds no leading
      // '='.
      if (constraint.startsWith("<"))  return compareVersions(value, constraint.substring(1)) <  0;
      if (constraint.startsWith(">"))  return compareVersions(value, constraint.substring(1)) >  0;
      // "=" compares the raw strings instead of using compareVersions, so "ver=1.0" does not match
      // the value "1.0.0", and "ver=1.10" does not match "1.10.0".
      if (constraint.startsWith("="))  return value.equals(constraint.substring(1));
    }
    // A spec with no known operator, such as "ver2", and any other word end here as no match.
    return false;
  }

  /**
   * Writes one JSON report when the newest unreported exit of the app's main process happened
   * while the app was parked in the background or its foreground service was running. The report
   * goes to crash/pending_bgkill_<seconds>.json and is announced in the log. Exceptions from
   * writing the file propagate to the caller, while most probes on the way are caught
   * individually.
   */
  public static void reportBackgroundKill(DownloadActivity activity, File filesDir) throws IOException {
    // "ran_exitreport" holds the timestamp of the last exit record handled, and "ran_bg" holds the
    // flags and park values that the background code stores.
    SharedPreferences exitPrefs = activity.getSharedPreferences("ran_exitreport", Context.MODE_PRIVATE);
    android.content.SharedPreferences bg = activity.getSharedPreferences("ran_bg", Context.MODE_PRIVATE);
    // Zero means no record has been handled yet, so on first run the newest record qualifies.
    long lastTs = exitPrefs.getLong("last_exit_ts", 0);
    long nowMs = System.currentTimeMillis();
    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    // Without an ActivityManager nothing can be read, and no flags are consumed.
    if (am == null) return;
    // Passing null, 0 and 0 asks for this app's own records for all processes with no count limit.
    List infos = am.getHistoricalProcessExitReasons(null, 0, 0);
    // Returning here also leaves the fgs_running and self_kill flags untouched for a later launch.
    if (infos == null || infos.isEmpty()) return;
    ApplicationExitInfo info = null;
    String pkg = activity.getPackageName();
    // The loop relies on the records being ordered newest first. It stops at the first record not
    // newer than the stored timestamp, so a record with timestamp 5000 against a stored 5000 ends
    // the search.
    for (Object o : infos) {
      ApplicationExitInfo e = (ApplicationExitInfo) o;
      if (e.getTimestamp() <= lastTs) break;           // already reported
      String proc = e.getProcessName();
      // Records from other processes of the app are skipped. A record with a null process name is
      // treated as the main process.
      if (proc != null && !proc.equals(pkg)) continue; // another process of our uid
      info = e;
      break;
    }
    // No new main-process record means no report, and the flags stay as they are.
    if (info == null) return;
    // The timestamp is stored before any further checks, so each record is looked at only once,
    // even when it is skipped below as old or as a self-exit.
    exitPrefs.edit().putLong("last_exit_ts", info.getTimestamp()).apply(); // one report per record
    // Records older than seven days, 604,800,000 ms, are not reported.
    if (nowMs - info.getTimestamp() > 7L * 24 * 3600 * 1000) return;       // stale: not recent

    // parked and hbRaw come from the heartbeat file, and both stay at their defaults when the file
    // is missing.
    boolean parked = false; String hbRaw = null;
    try {
      File hb = new File(new File(filesDir, "crash"), "hb.json");
      // Only files between 1 byte and 16 KiB are read, which bounds the buffer.
      if (hb.isFile() && hb.length() > 0 && hb.length() <= 16384) {
        byte[] buf = new byte[(int) hb.length()]; int r2 = 0;
        FileInputStream hin = new FileInputStream(hb);
        // Reads until the buffer is full or the stream ends, keeping the count in r2 so that a
        // short read still decodes only what arrived.
        while (r2 < buf.length) { int n = hin.read(buf, r2, buf.length - r2); if (n <= 0) break; r2 += n; }
        hin.close();
        hbRaw = new String(buf, 0, r2, StandardCharsets.UTF_8).trim();
        // parked is decided by a plain text search for "bg":1 without spaces and before the shape
        // check below. Even a heartbeat later rejected as JSON can still mark the exit as parked.
        if (hbRaw.contains("\"bg\":1")) parked = true;                       // last heartbeat was written parked
        // The text goes into the report unquoted as a nested object, so only text that starts with
        // '{' and ends with '}' is kept. Anything else becomes null. Only the outer braces are
        // checked, not the full JSON.
        if (!hbRaw.startsWith("{") || !hbRaw.endsWith("}")) hbRaw = null;    // not whole JSON -> null
      }
    } catch (Exception ignored) { hbRaw = null; }
    // Consume the background-state flags so each exit is judged once.
    boolean fgsRunning = bg.getBoolean("fgs_running", false);
    // Both flags are reset to false at once before the decision. A crash during the next session
    // is then judged only by flags that session sets again.
    boolean selfKill = bg.getBoolean("self_kill", false);
    bg.edit().putBoolean("fgs_running", false).putBoolean("self_kill", false).apply();
    // A self-kill flag suppresses the report even when the app was parked.
    if (selfKill) return; // the app ended itself: nothing to report
    // At least one sign of background life is needed: the heartbeat says parked, or the foreground
    // service was marked running.
    if (!parked && !fgsRunning) return;  // neither parked nor foreground service running
    StringBuilder json = new StringBuilder(4096);
    // Timestamps in the report are whole seconds, so nowMs 1,234,567,890 ms becomes "ts":1234567.
    json.append("{\"v\":1,\"kind\":\"bgkill\",\"ts\":").append(nowMs / 1000)
        .append(",\"plat\":\"android\",\"appver\":").append(quoteString(readAppVersion(activity)))
        .append(",\"dev\":").append(quoteString(Build.MANUFACTURER + " " + Build.MODEL))
        .append(",\"brand\":").append(quoteString(Build.BRAND))
        .append(",\"os\":").append(quoteString(Build.VERSION.RELEASE))
        .append(",\"sdk\":").append(Build.VERSION.SDK_INT)
        .append(",\"rom\":");
    // The rom object always starts with Build.DISPLAY, so it stays valid JSON even if no property
    // is found below.
    StringBuilder romJson = new StringBuilder(256).append("{\"display\":").append(quoteString(Build.DISPLAY));
    // Add the ROM version properties reported by getprop.
    try {
      // The whole property list is read from the getprop tool's output, with errors merged into
      // the same stream.
      Process gp = new ProcessBuilder("/system/bin/getprop").redirectErrorStream(true).start();
      BufferedReader r = new BufferedReader(new java.io.InputStreamReader(gp.getInputStream(), StandardCharsets.UTF_8));
      String line; int lines = 0;
      // At most 3,999 lines are processed. The pre-increment stops the loop when the 4,000th line
      // has been read.
      while ((line = r.readLine()) != null && ++lines < 4000) {
        if (!line.startsWith("[")) continue;
        // The expected line shape is "[key]: [value]". mid must be at least 2 so that the key has
        // at least one character, and the line must end with ']'.
        int mid = line.indexOf("]: [");         // "[key]: [value]"
        if (mid <= 1 || !line.endsWith("]")) continue;
        // The key lies between the first '[' and the separator.
        String k = line.substring(1, mid);
        // Only keys listed in versionPropertyKeys are copied, each under its own property name, so
        // the rom object never holds the full property dump.
        for (String vk : versionPropertyKeys) {
          if (vk.equals(k)) {
            String v = line.substring(mid + 4, line.length() - 1);
            // The value lies between the separator's four characters and the final ']'. Empty
            // values are skipped, and both parts are escaped with quoteString.
            if (!v.isEmpty()) romJson.append(",").append(quoteString(k)).append(":").append(quoteString(v));
          }
        }
      }
      // The reader is closed and the process destroyed on the normal path only. An error skips
      // these steps along with the rest of the block.
      r.close(); gp.destroy();
    } catch (Throwable ignored) {}
    // The rom object is closed whether or not getprop succeeded.
    romJson.append("}");
    json.append(romJson);
    // Memory sizes go in as the platform's kilobyte values, and the timestamp and the age are in
    // seconds. A null description becomes a JSON null through quoteString.
    json.append(",\"exit\":{\"reason\":").append(info.getReason())
        .append(",\"reason_name\":").append(quoteString(exitReasonName(info.getReason())))
        .append(",\"status\":").append(info.getStatus())
        .append(",\"importance\":").append(info.getImportance())
        .append(",\"pss_kb\":").append(info.getPss())
        .append(",\"rss_kb\":").append(info.getRss())
        .append(",\"ts\":").append(info.getTimestamp() / 1000)
        .append(",\"age_s\":").append((nowMs - info.getTimestamp()) / 1000)
        .append(",\"desc\":").append(quoteString(info.getDescription()))
        .append("},\"parked\":").append(parked ? 1 : 0)
        .append(",\"fgs_running\":").append(fgsRunning ? 1 : 0)
        .append(",\"self_kill\":").append(selfKill ? 1 : 0);
    // Park parameters persisted in ran_bg.
    json.append(",\"park\":");
    // Values not stored in ran_bg appear with their defaults: 0 for times and counts, -1 for
    // standing_min, "" for modes and 0 for flags. The stored key next_standing is written under
    // the name adapt_next_standing.
    StringBuilder parkJson = new StringBuilder(256)
        .append("{\"start\":").append(bg.getLong("park_start", 0) / 1000)
        .append(",\"secs\":").append(bg.getLong("park_secs", 0))
        .append(",\"mode\":").append(quoteString(bg.getString("mode", "")))
        .append(",\"standing_min\":").append(bg.getInt("standing_min", -1))
        .append(",\"standing_ms\":").append(bg.getLong("standing_ms", 0))
        .append(",\"pulses\":").append(bg.getInt("pulses", 0))
        .append(",\"pulse_ms\":").append(bg.getLong("pulse_ms", 0))
        .append(",\"keep_music\":").append(bg.getBoolean("keep_music", false) ? 1 : 0)
        .append(",\"lost\":").append(bg.getBoolean("lost", false) ? 1 : 0)
        .append(",\"lost_at\":").append(bg.getLong("lost_at", 0))
        .append(",\"lost_mode\":").append(quoteString(bg.getString("lost_mode", "")))
        .append(",\"adapt_next_standing\":").append(bg.getBoolean("next_standing", false) ? 1 : 0)
        .append("}");
    json.append(parkJson.toString());
    // System state snapshot; each probe is guarded on its own and reports -1 on failure.
    json.append(",\"state\":");
    // Each probe below catches its own failure and writes -1 for its fields. Only the first field
    // lacks a leading comma, so the probes must stay in this order for the object to remain valid
    // JSON.
    StringBuilder sn = new StringBuilder(256).append("{");
    try {
      ActivityManager amx = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      // On releases before API 28 the value is 0, not -1, because the check is skipped instead of
      // failing.
      sn.append("\"bg_restricted\":").append((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && amx != null && amx.isBackgroundRestricted()) ? 1 : 0);
    } catch (Throwable t) { sn.append("\"bg_restricted\":-1"); }
    // -1 is kept when the release is before API 28 or when the usage stats service is missing.
    try { // App Standby Bucket, -1 when unavailable
      int bucket = -1;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        UsageStatsManager usm = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm != null) bucket = usm.getAppStandbyBucket();
      }
      sn.append(",\"standby_bucket\":").append(bucket);
    } catch (Throwable t) { sn.append(",\"standby_bucket\":-1"); }
    try { // battery whitelist + power-saver
      android.os.PowerManager pmx = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      // A missing PowerManager yields 0 for both values, not -1.
      sn.append(",\"ignore_batt_opt\":").append((pmx != null && pmx.isIgnoringBatteryOptimizations(activity.getPackageName())) ? 1 : 0)
        .append(",\"power_save\":").append((pmx != null && pmx.isPowerSaveMode()) ? 1 : 0);
    } catch (Throwable t) { sn.append(",\"ignore_batt_opt\":-1,\"power_save\":-1"); }
    try { // notifications enabled + channel importance
      android.app.NotificationManager nmx = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      sn.append(",\"notif_enabled\":").append((nmx != null && nmx.areNotificationsEnabled()) ? 1 : 0);
      NotificationChannel channel;
      int importance = -1;
      // Channels exist only from API 26. The channel comes from Notifications.findChannel, and
      // when it returns null the importance stays -1.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nmx != null && (channel = Notifications.findChannel(nmx)) != null) {
        importance = channel.getImportance();
      }
      sn.append(",\"channel_importance\":").append(importance);
    } catch (Throwable t) { sn.append(",\"notif_enabled\":-1,\"channel_importance\":-1"); }
    try { // charging
      android.os.BatteryManager bm = (android.os.BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
      sn.append(",\"charging\":").append((bm != null && bm.isCharging()) ? 1 : 0);
    } catch (Throwable t) { sn.append(",\"charging\":-1"); }
    try { // POST_NOTIFICATIONS runtime grant (API 33+; pre-33 granted at install)
      // Before API 33 the permission is counted as granted without a check. From API 33 the
      // runtime grant is checked.
      boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
          || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
      sn.append(",\"post_notif\":").append(granted ? 1 : 0);
    } catch (Throwable t) { sn.append(",\"post_notif\":-1"); }
    // The state object is closed after all probes, including those that failed.
    sn.append("}");
    json.append(sn.toString());
    // The heartbeat object kept above is inserted raw, or the literal null when it was missing or
    // rejected.
    json.append(",\"hb\":").append(hbRaw != null ? hbRaw : "null")
        .append("}");
    File crashDir = new File(filesDir, "crash");
    // mkdirs may already find the directory. The write below then fails with an IOException that
    // reaches the caller if the directory could not be made.
    crashDir.mkdirs();
    File tmp = new File(crashDir, "bgkill.tmp");
    // The name carries the current time in seconds, so reports from different seconds never share
    // a file name.
    File dst = new File(crashDir, "pending_bgkill_" + (nowMs / 1000) + ".json");
    // Writing to bgkill.tmp first and renaming afterwards means the pending_bgkill_ file appears
    // only once it is complete.
    FileOutputStream f = new FileOutputStream(tmp);
    try {
      f.write(json.toString().getBytes(StandardCharsets.UTF_8));
    } finally {
      f.close();
    }
    // If the rename fails, the temporary file is deleted and this report is lost. The exit
    // timestamp is already stored, so it is not retried.
    if (!tmp.renameTo(dst)) tmp.delete();
    // The log shows the park mode as "?" when none is stored, while the JSON uses an empty string
    // for the same case.
    android.util.Log.i("dorvania", "[bgkill] previous session died parked: reason="
        + exitReasonName(info.getReason()) + " status=" + info.getStatus()
        + " desc=" + info.getDescription() + " park=" + bg.getString("mode", "?")
        + " -> " + dst.getName());
  }

  /**
   * Rebuilds the cache for one language code. A code not found in languageCodes clears the cache,
   * which makes translate return English keys.
   */
  public static void setLocale(String lang) {
    // A null code counts as English and, like "en", clears the cache.
    String resolved = (lang != null) ? lang : "en";
    int col = -1;
    // The column is the code's position plus one, because column 0 of every row is the key: "zh"
    // at index 4 reads column 5.
    for (int i = 0; i < languageCodes.length; i++)
      if (languageCodes[i].equals(resolved)) { col = i + 1; break; }
    // Clears the cache instead of keeping the old language, so switching back to English always
    // shows the keys.
    if (col < 0) { cache = null; return; }
    // Sized at twice the row count, enough to hold every row without the map growing as it fills.
    HashMap u = new HashMap(translations.length * 2);
    for (String[] row : translations) {
      // Rows too short for the column, and empty cells, are skipped. Those keys then fall back to
      // their English text instead of showing a blank.
      if (col < row.length && !row[col].isEmpty())
        u.put(row[0], row[col]);
    }
    // The finished map replaces the old one in a single assignment, so translate never sees a
    // half-filled map through this field.
    cache = u;
  }

  /**
   * Returns the translation for an English key, or the key itself when no language is active or no
   * translation exists. A null key yields null.
   */
  public static String translate(String k) {
    if (cache == null || k == null) return k;
    String v = (String) cache.get(k);
    // The English key is the fallback, so a key missing from translations still shows readable
    // text.
    return (v != null) ? v : k;
  }

  /**
   * Translates first and formats afterwards, so the arguments fill the placeholders of the
   * translated text. Locale.US keeps digits and separators ASCII whatever the device language is.
   * For example, format("downloading part %d/%d", 2, 5) with "vi" active gives "đang tải phần
   * 2/5".
   */
  public static String format(String k, Object... a) {
    return String.format(Locale.US, translate(k), a);
  }

  /**
   * Returns a token for the given nonce, or null when the nonce is null or any step fails. The
   * shared IntegrityClient is created on first use and kept in IntegrityClientHolder.instance. The
   * call waits through TaskWaiter.await until the request finishes, so the caller is held for the
   * whole request.
   */
  public static String requestIntegrityToken(String nonce, Context ctx) {
    // A null nonce returns null before any client is created.
    if (nonce == null) return null;
    try {
      Context ac = ctx.getApplicationContext();
      IntegrityClient manager;
      // Locking the holder class ensures that two concurrent first calls create only one client.
      synchronized (IntegrityClientHolder.class) {
        if (IntegrityClientHolder.instance == null) {
          // The client is given the application context rather than an activity, falling back to
          // the first context when the lookup returns null.
          Context base = ac.getApplicationContext();
          if (base == null) base = ac;
          IntegrityClientHolder.instance = new IntegrityClient(base);
        }
        manager = IntegrityClientHolder.instance;
      }
      // A new requester comes from the client's provider for each call, and the nonce goes into a
      // TokenRequest.
      AsyncResult req = ((TokenRequester) manager.requesterProvider.get()).requestToken(new TokenRequest(nonce));
      // Waits for the request to complete. A failure or interruption surfaces as a Throwable and
      // is handled below.
      TokenResponse result = (TokenResponse) TaskWaiter.await(req);
      // The token is read from the response as it stands, so a response without a token yields
      // null here too.
      return result.token;
    } catch (Throwable e) {
      // Every failure is logged under the "RanIntegrity" tag and turned into null, so callers see
      // no exceptions and must handle a missing token.
      Log.w("RanIntegrity", "integrity token failed: " + e);
      return null;
    }
  }
}
