import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(Emulated.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Play {
    public boolean done() {
        return false;
    }

    @Test
    public void a_startShowsSplashThenSoundQuestionThenMenu() {
        popup(5);
        Assert.assertEquals(500, state());
        Assert.assertNotNull(GameCanvas.fontLarge);
        answer(1);
        ScrollSelector menu = menu();
        Assert.assertEquals(2, menu.getValue());
        press(54);
        Assert.assertEquals(3, menu.getValue());
        // keys wait for the slide of the item before
        press(52);
        press(52);
        Assert.assertEquals(2, menu.getValue());
        sleep(400);
        press(52);
        Assert.assertEquals(8, menu.getValue());
    }
}
