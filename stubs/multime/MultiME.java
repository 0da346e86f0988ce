// Stand-in for the outside MultiME hook, which no registry serves: the browser tells it of each class it loads.
package multime;

public final class MultiME {
   public static void classLoaded(String name) {
   }
}
