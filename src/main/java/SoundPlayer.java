import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
   private Player player;
   private String fileName;
   private int loopCount;
   private int volume;
   private Thread thread;

   public SoundPlayer() {
      this.fileName = null;
      this.loopCount = 0;
      this.volume = 70;
   }

   /**
    * Runs on its own thread so that realize and prefetch, which may load the whole file, don't
    * block the caller. It works on the player it finds at its start; a MediaException, or that
    * player closed meanwhile by stop() or another play(), ends playback quietly.
    */
   public final synchronized void run() {
      Player player = this.player;
      if(player != null) {
         try {
            //实现播放器
            player.realize();
            player.prefetch();//预取播放器，将音数据加载到缓冲区，以便加快开始回放的速度
            player.setLoopCount(this.loopCount);//设置循环次数
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(this.volume);
            player.start();
         } catch (MediaException e) {
            return;
         } catch (IllegalStateException e) {
            return;
         }
      }

   }

   public final void play(String name, int times) throws Exception {
      //过滤重复播放
      if(this.fileName != null && this.fileName.equals(name) && this.player != null && this.player.getState() == Player.STARTED) {
         Log.log("重复播放了");
      } else {
         //获取文件类型
         String musicMimeType = getMimeType(name);
         this.fileName = name;
         //判断不为空
         if(this.fileName != null && musicMimeType != null) {
            this.loopCount = times;
            // The old player is closed before a new one is made, so at most one track plays at a
            // time.
            if(this.player != null) {
               this.player.close();
               this.player = null;
            }
            // 从资源流创建播放器
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.fileName), musicMimeType);
            this.thread = new Thread(this);
            this.thread.start();
         } else {
            throw new NullPointerException("文件名不对");
         }
      }
   }

   public final void stop() {
      // A player that is already closed isn't closed twice.
      if(this.player != null && this.player.getState() != Player.CLOSED) {
         this.player.close();
         this.player = null;
         System.gc();
      }

      this.thread = null;
   }

   /**
    * Maps the extension after the last '.', ignoring case, to a content type. No dot or an
    * unknown extension gives null, which makes play throw. Example: "/bg.mid" gives "audio/midi".
    */
   private static String getMimeType(String path) {
      String mimeType = null;
      int dotIndex;
      if((dotIndex = path.lastIndexOf('.')) >= 0) {
         String extension = path.substring(dotIndex + 1).toLowerCase();
         if(!extension.equals("mpg") && !extension.equals("avi")) {
            if(!extension.equals("mid") && !extension.equals("kar") && !extension.equals("wof")) {
               if(extension.equals("wav")) {
                  mimeType = "audio/x-wav";
               } else if(extension.equals("jts")) {
                  mimeType = "audio/x-tone-seq";
               } else if(extension.equals("txt")) {
                  mimeType = "audio/x-txt";
               } else if(extension.equals("amr")) {
                  mimeType = "audio/amr";
               } else if(extension.equals("awb")) {
                  mimeType = "audio/amr-wb";
               } else if(extension.equals("gif")) {
                  mimeType = "image/gif";
               } else {
                  Log.log("不支持的格式");
               }
            } else {
               mimeType = "audio/midi";
            }
         } else {
            mimeType = "video/mpeg";
         }
      }

      return mimeType;
   }
}
