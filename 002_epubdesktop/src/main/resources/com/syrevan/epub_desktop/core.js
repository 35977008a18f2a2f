// ReflowableControl's page script: written under issue 4
