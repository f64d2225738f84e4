// posts the form parameters as a FormEvent, which FormWorker indexes
import org.obtedex.malva.extensions.event.form.FormEvent

eventBus.post(new FormEvent(map: new LinkedHashMap(params)))
[posted: params]
