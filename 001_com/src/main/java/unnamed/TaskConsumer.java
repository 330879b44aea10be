/*
 * Consumer whose accept chooses an action by the type set at construction and uses the captured
 * value. Type 0 logs an Integer result and passes it to the captured Consumer. Type 1 passes the
 * captured Consumer and a DeviceInfo to HnPrintShareService.createDiscoveredPrinter. Any other
 * type fills the captured MbbAuthTypeResponse from a Map.Entry.
 */
package unnamed;

import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbAuthTypeResponse;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbHandShakeCmd;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.nearbyprint.util.HnLog;
import com.hihonor.print.service.share.HnPrintShareService;

import java.util.Map;
import java.util.function.Consumer;

public final class TaskConsumer
  implements Consumer
{
  // Selects which action accept() performs with the captured value
  public final int type;
  public final Object value;
  
  public TaskConsumer(int type, Object value)
  {
    this.type = type;
    this.value = value;
  }
  
  @Override
  public final void accept(Object item)
  {
    switch (this.type)
    {
    default: 
      // The value and the item are cast without checks, so a type mismatch throws
      // ClassCastException.
      MbbHandShakeCmd.fillAuthTypeResponse((MbbAuthTypeResponse)this.value, (Map.Entry)item);
      return;
    case 1: 
      HnPrintShareService.createDiscoveredPrinter((Consumer)this.value, (DeviceInfo)item);
      return;
    case 0: 
      Consumer consumer = (Consumer)this.value;
      // A null item is logged as "null" and still passed on to the consumer.
      Integer result = (Integer)item;
      HnLog.debug("ScanJob", "Scan job task finished " + result);
      consumer.accept(result);
      return;
    }
  }
}
