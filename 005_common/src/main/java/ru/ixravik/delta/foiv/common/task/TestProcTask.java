package ru.ixravik.delta.foiv.common.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Тестовый, нагруженный процессор
 */
public class TestProcTask extends ProcessingTaskBase {
	
	private static final Logger log = LoggerFactory.getLogger(TestProcTask.class);
	
	final int sec;
	final boolean interruptible;
	
	/**
	 * @param name Наименование
	 * @param sec Задержка для процессора
	 * @param interruptible true - заниматься Thread.sleep() 
	 */
	public TestProcTask(String name, int sec, boolean interruptible) {
		setName(name);
		this.sec = sec;
		this.interruptible = interruptible; 
	}

	@Override
	public void run() {
		super.run();
		log.info("Start Task: {}  delay: {}",getName(), sec);
		// The interruptible branch sleeps and ends early on interrupt. The other branch spins on
		// the clock, keeping one core busy and ignoring interrupts until sec seconds pass.
		if (interruptible) {
	        try {
	            // The 1000L factor makes the product long, so a large sec does not overflow int.
	            Thread.sleep(sec * 1000L);
	        } catch (InterruptedException e) {
	        	log.warn("Interrupted Task: {}", getName());
	        	Thread.currentThread().interrupt(); // Восстанавливаем флаг прерывания
	        }
		} else {
			// Заведомо неуязвимые для прерывания задачи
			long endts = System.currentTimeMillis() + sec * 1000L;
			while (System.currentTimeMillis() < endts) {}
		}
		log.info("Stop Task: {}", getName());
	}	

}
